/*
 * Maps the server's list of sent documents into plain objects through Gson field names. Each
 * document carries its type names, page count, readiness flag, details URL, its most recent
 * delivery and its full delivery history. Each delivery names an email address or a customer. The
 * classes only read data; nothing here changes it after parsing.
 */
package com.tordevio.sdk.scanning;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * The server's answer listing the driver's sent documents (Gson).
 */
public class SentDocumentResponse {
    /**
     * Null when the JSON has no documents key, since Gson leaves missing fields unset.
     */
    @SerializedName("documents")
    protected List<SentDocument> documents;

    public List<SentDocument> getDocuments() {
        return documents;
    }

    public static class SentDocument {
        @SerializedName("uuid")
        protected String uuid;
        @SerializedName("document_types")
        protected String[] documentTypes;
        @SerializedName("confirmation_number")
        protected String confirmationNumber;
        @SerializedName("load_number")
        protected String loadNumber;
        /**
         * Zero when absent. It is a count reported by the server and is not checked against the
         * size of pages.
         */
        @SerializedName("number_of_pages")
        protected int numberOfPages;
        /**
         * Gson leaves this false when the key is absent, which looks the same as a document still
         * being processed.
         */
        @SerializedName("ready")
        protected boolean ready;
        @SerializedName("details_url")
        protected String detailsUrl;
        @SerializedName("last_sent_to")
        protected SentDocumentHistory lastSentTo;
        @SerializedName("history")
        protected SentDocumentHistory[] history;
        @SerializedName("pages")
        protected List<SentDocumentPage> pages;

        public String getUuid() {
            return uuid;
        }

        /**
         * False while the server is still processing the pages; its details are then fetched.
         */
        public boolean isReady() {
            return ready;
        }

        public String getDetailsUrl() {
            return detailsUrl;
        }

        public String getDocumentTypeString() {
            // Joins the type names with a comma and a space; for example, {"a", "b"} gives "a, b".
            // A missing array gives an empty string rather than null, so callers can show the
            // result directly.
            return documentTypes == null ? "" : TextUtils.join(", ", documentTypes);
        }

        public String getConfirmationNumber() {
            return confirmationNumber;
        }

        public String getLoadNumber() {
            return loadNumber;
        }

        public int getNumberOfPages() {
            return numberOfPages;
        }

        public SentDocumentHistory getLastSentTo() {
            return lastSentTo;
        }

        public SentDocumentHistory[] getHistory() {
            return history;
        }

        public List<SentDocumentPage> getPages() {
            return pages;
        }
    }

    /**
     * One delivery of a sent document: to an email address or to a customer.
     */
    public static class SentDocumentHistory {
        @SerializedName("email")
        protected String email;
        @SerializedName("customer")
        protected Customer customer;
        @SerializedName("sent_at")
        protected Date sentAt;
        /**
         * Kept as the raw text the server sends; no status values are checked here.
         */
        @SerializedName("last_transmission_status")
        protected String lastTransmissionStatus;

        public String getEmail() {
            return email;
        }

        public Customer getCustomer() {
            return customer;
        }

        public Date getSentAt() {
            return sentAt;
        }

        public String getLastTransmissionStatus() {
            return lastTransmissionStatus;
        }
    }

    public static class Customer {
        @SerializedName("name")
        protected String name;

        public String getName() {
            return name;
        }
    }
}
