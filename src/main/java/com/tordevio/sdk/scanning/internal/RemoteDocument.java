/*
 * Turns a scanned Document into the form parameters of an upload-token request. The constructor
 * copies the document's metadata and builds one image transformation per page through
 * RemoteDocumentPage. asUploadTokenParams then writes each non-null field under an
 * "upload_token[...]" key, turning the transformation list and the custom metadata map into JSON
 * with the caller's Gson. The @Expose marks only matter to a Gson built to require them.
 */
package com.tordevio.sdk.scanning.internal;

import android.text.TextUtils;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDocument {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = RemoteDocument.class.getName();

    protected List<DocumentPage> pages;

    @Expose
    protected String[] documentTypes;
    @Expose
    protected String loadNumber;
    @Expose
    protected String loadReference;
    @Expose
    protected String billOfLadingNumber;
    @Expose
    protected String email;
    @Expose
    protected String uuid;
    @Expose
    protected String localUuid;
    @Expose
    protected Map<String, String> customMetadata;
    @Expose
    protected Date sentDate;
    @Expose
    protected String rescanRequestId;
    @Expose
    protected Integer customerId;
    protected List<Transformation> transformations;
    @Expose
    protected String launchUri;
    /**
     * The Document constructor never sets this field, so it is only filled by deserialization,
     * under the JSON name thumbnail_url.
     */
    @Expose 
    @SerializedName("thumbnail_url")
    protected String thumbnailUrl;

    public RemoteDocument() {

    }

    public RemoteDocument(Document doc) {
        this.pages = doc.getPages();
        this.documentTypes = doc.getDocTypes();
        this.loadNumber = doc.getLoadNumber();
        this.loadReference = doc.getLoadReference();
        this.billOfLadingNumber = doc.getBillOfLadingNumber();
        this.email = doc.getEmail();
        this.uuid = doc.getUuid();
        this.localUuid = doc.getLocalUuid();
        this.customMetadata = doc.getCustom();
        this.sentDate = doc.getSentDate();
        this.rescanRequestId = doc.getRescanRequestId();
        this.customerId = doc.getCustomerId();
        this.launchUri = doc.getLaunchUri();

        // The transformation list is built in page order, one entry per page, so its index matches
        // the page index.
        this.transformations = new ArrayList<Transformation>();
        // The loop dereferences pages, so a Document whose getPages returns null throws
        // NullPointerException here.
        for (DocumentPage page : this.pages) {
            RemoteDocumentPage rdp = new RemoteDocumentPage(page);
            this.transformations.add(rdp.getImageTransformation());
        }
    }

    public Map<String, String> asUploadTokenParams(Gson gson) {
        Map<String, String> params = new HashMap<String, String>();
        // Types are joined with a vertical bar, so {"A","B"} becomes "A|B"; an empty array gives
        // an empty string.
        if (this.documentTypes != null)
            params.put("upload_token[document_types]", TextUtils.join("|", this.documentTypes));
        if (this.loadNumber != null)
            params.put("upload_token[loadNumber]", this.loadNumber);
        if (this.loadReference != null)
            params.put("upload_token[load_reference]", this.loadReference);
        if (this.billOfLadingNumber != null)
            params.put("upload_token[billOfLadingNumber]", this.billOfLadingNumber);
        if (this.email != null)
            params.put("upload_token[email]", this.email);
        // The customer id is sent as text under the account_id key.
        if (this.customerId != null)
            params.put("upload_token[account_id]", String.valueOf(this.customerId));
        if (this.customMetadata != null)
            params.put("upload_token[custom_metadata]", gson.toJson(this.customMetadata));

        // Always send the transformations, even if there are none
        params.put("upload_token[transformation]", gson.toJson(this.transformations));

        // If there is no email and no customer, have the recipient set automatically
        if (this.email == null && this.customerId == null)
            params.put("upload_token[automatically_set_recipient]", "true");

        // Always assign a confirmation number
        params.put("upload_token[assign_confirmation_number]", "true");

        // The rescan id and launch URI come after the fixed flags, but order does not matter
        // because the result is a HashMap.
        if (this.rescanRequestId != null)
            params.put("upload_token[rescan_request_id]", this.rescanRequestId);
        if (this.launchUri != null)
            params.put("upload_token[launch_uri]", this.launchUri);

        return params;
    }
}
