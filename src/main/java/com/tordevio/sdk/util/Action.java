/*
 * Models one action read from JSON by Gson: a type, a label, an icon, an optional button color,
 * optional child actions and a free-form properties object. Each typed getter looks up one key in
 * that properties object and returns null, or false for the boolean ones, when the key is missing
 * or JSON null. The class also implements Parcelable so an action tree can pass through an Android
 * Parcel. writeToParcel and the private Parcel constructor must handle fields in the same order.
 */
package com.tordevio.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Action implements Parcelable {

    /**
     * The parcel form stores a constant's ordinal and reads it back with values()[n], so
     * reordering or inserting constants changes which constant a stored number maps to.
     */
    public enum Type {
        @SerializedName("submenu")
        SUBMENU,
        @SerializedName("home")
        HOME,
        @SerializedName("messages")
        MESSAGES,
        @SerializedName("embedded-browser")
        EMBEDDED_BROWSER,
        @SerializedName("browser")
        BROWSER,
        @SerializedName("load-list")
        LOAD_LIST,
        @SerializedName("documents-list")
        DOCUMENTS_LIST,
        @SerializedName("settings")
        SETTINGS,
        @SerializedName("transaction-editor")
        TRANSACTION_EDITOR,
        @SerializedName("send-transaction")
        SEND_TRANSACTION,
        @SerializedName("scan-flow")
        SCAN_FLOW,
        @SerializedName("news")
        NEWS,
        @SerializedName("video-library")
        VIDEO_LIBRARY,
        @SerializedName("screen")
        SCREEN,
        @SerializedName("telephone")
        TELEPHONE,
        @SerializedName("todo")
        TODO,
        @SerializedName("payroll")
        PAYROLL,
        @SerializedName("navigation")
        NAVIGATION,
        @SerializedName("media-library")
        MEDIA_LIBRARY,
        @SerializedName("hours-of-service")
        HOS,
        @SerializedName("launch-url")
        LAUNCH_URL,
        @SerializedName("logout")
        LOGOUT,
    }

    protected Type type;
    protected String label;
    protected IconSet icon;
    @SerializedName("button-color")
    protected String buttonColor;

    /**
     * Kept as a raw JsonElement so any JSON shape parses; the getters below check that it is an
     * object before reading keys.
     */
    private JsonElement properties;

    /**
     * Child actions. After a parcel round trip this is never null, because the reading constructor
     * always creates a list, so a null list comes back empty.
     */
    protected List<Action> items;

    public Action() {}

    public Action(Type type, String label, IconSet icon) {
        this.type = type;
        this.label = label;
        this.icon = icon;
    }

    public Type getType() {
        return this.type;
    }

    public String getLabel() {
        return this.label;
    }

    public IconSet getIcon() {
        return this.icon;
    }

    public String getButtonColor() {
        // Accepts exactly six hex digits with an optional leading '#'. For example "ff8800"
        // returns "#ff8800", "#FF8800" is returned unchanged, and "#fff" or "red" return null.
        if (this.buttonColor != null && this.buttonColor.matches("^#?[0-9a-fA-F]{6}$")) {
            return this.buttonColor.startsWith("#") ? this.buttonColor : this.buttonColor != null ? "#" + this.buttonColor : null;
        }

        return null;
    }

    public JsonObject getProperties() {
        // A properties value that is an array or a primitive is treated the same as no properties
        // and yields null.
        if (properties != null && properties.isJsonObject()) {
            return properties.getAsJsonObject();
        }
        return null;
    }

    public List<Action> getItems() {
        return this.items;
    }

    public void setItems(List<Action> items) {
        this.items = items;
    }

    /**
     * Returns the value only when the key exists and is not JSON null. getAsString turns a number
     * into its text, so 42 gives "42". The other string getters below follow this same pattern
     * with their own key.
     */
    public String getFormCode() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("form-code") != null
            && !properties.get("form-code").isJsonNull()) {
            return properties.get("form-code")
                             .getAsString();
        }
        return null;
    }

    public String getScreenCode() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("screen-code") != null
            && !properties.get("screen-code").isJsonNull()) {
            return properties.get("screen-code")
                             .getAsString();
        }
        return null;
    }

    public String getMetadataFormCode() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("metadata-form-code") != null
            && !properties.get("metadata-form-code").isJsonNull()) {
            return properties.get("metadata-form-code")
                             .getAsString();
        }
        return null;
    }

    public String getScanType() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("scan-type") != null
            && !properties.get("scan-type").isJsonNull()) {
            return properties.get("scan-type")
                             .getAsString();
        }
        return null;
    }

    /**
     * getAsBoolean reads a JSON true directly and parses a string with Boolean.parseBoolean, so
     * "true" gives true and "yes" gives false. A missing or null key also gives false.
     */
    public boolean getAddPageUsesDocumentType() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("add-page-uses-document-type") != null
            && !properties.get("add-page-uses-document-type").isJsonNull()) {
            return properties.get("add-page-uses-document-type")
                             .getAsBoolean();
        }
        return false;
    }

    public String getUrl() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("url") != null
            && !properties.get("url").isJsonNull()) {
            return properties.get("url")
                             .getAsString();
        }
        return null;
    }

    public boolean isWorkflowAction() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("workflow-action") != null
            && !properties.get("workflow-action").isJsonNull()) {
            return properties.get("workflow-action")
                             .getAsBoolean();
        }
        return false;
    }

    public String getPromptText() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("prompt-text") != null
            && !properties.get("prompt-text").isJsonNull()) {
            return properties.get("prompt-text")
                             .getAsString();
        }
        return null;
    }

    public String getPromptYes() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("prompt-yes") != null
            && !properties.get("prompt-yes").isJsonNull()) {
            return properties.get("prompt-yes")
                             .getAsString();
        }
        return null;
    }

    public String getPromptNo() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("prompt-no") != null
            && !properties.get("prompt-no").isJsonNull()) {
            return properties.get("prompt-no")
                             .getAsString();
        }
        return null;
    }

    /**
     * The field codes that each next document of a batch scan copies from the one before; null
     * when the action scans no batch. Unlike the string getters, this needs a JSON array.
     */
    public List<String> getBatchCopyProperties() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("batch-copy-properties") != null
            && properties.get("batch-copy-properties").isJsonArray()) {
            List<String> codes = new ArrayList<String>();
            // Each element is read with getAsString. An empty array yields an empty list rather
            // than null, while a key holding a non-array value yields null.
            for (JsonElement code : properties.getAsJsonArray("batch-copy-properties")) {
                codes.add(code.getAsString());
            }
            return codes;
        }
        return null;
    }

    /**
     * The batch prompt's text; null for the default prompt.
     */
    public String getBatchPromptText() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("batch-prompt-text") != null
            && !properties.get("batch-prompt-text").isJsonNull()) {
            return properties.get("batch-prompt-text")
                             .getAsString();
        }
        return null;
    }

    public String getBatchPromptYes() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("batch-prompt-yes") != null
            && !properties.get("batch-prompt-yes").isJsonNull()) {
            return properties.get("batch-prompt-yes")
                             .getAsString();
        }
        return null;
    }

    public String getBatchPromptNo() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("batch-prompt-no") != null
            && !properties.get("batch-prompt-no").isJsonNull()) {
            return properties.get("batch-prompt-no")
                             .getAsString();
        }
        return null;
    }

    public String getLibrary() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("library") != null
            && !properties.get("library").isJsonNull()) {
            return properties.get("library")
                             .getAsString();
        }
        return null;
    }

    public String getNewsFeed() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("news-feed") != null
            && !properties.get("news-feed").isJsonNull()) {
            return properties.get("news-feed")
                             .getAsString();
        }
        return null;
    }

    /**
     * Unlike the string getters, this needs "data" to be a JSON object; any other value, including
     * a string, returns null.
     */
    public JsonObject getData() {
        JsonObject properties = getProperties();
        if (properties != null && properties.get("data") != null
            && properties.get("data")
                         .isJsonObject()) {
            return properties.get("data")
                             .getAsJsonObject();
        }
        return null;
    }

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a missing type and is the value the reading constructor checks before indexing
        // values().
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(label);
        // buttonColor is not written, so an Action rebuilt from a parcel returns null from
        // getButtonColor.
        dest.writeParcelable(icon, flags);
        // Properties travel as JSON text, and an empty string marks their absence. The reader keys
        // on exactly this empty string.
        if (properties != null) {
            Gson gson = new Gson();
            dest.writeString(gson.toJson(properties));
        } else {
            dest.writeString("");
        }
        dest.writeList(items);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them: type, label, icon, properties
     * text, items. Changing one side without the other misaligns every later read.
     */
    private Action(Parcel source) {
        int tmpType = source.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.label = source.readString();
        this.icon = source.readParcelable(IconSet.class.getClassLoader());
        String propertiesString = source.readString();
        if (!propertiesString.equals("")) {
            Gson gson = new Gson();
            this.properties = gson.fromJson(propertiesString, JsonElement.class);
        }
        this.items = new ArrayList<Action>();
        // Nested actions are read back recursively through CREATOR, using Action's class loader.
        source.readList(this.items, Action.class.getClassLoader());
    }

    /**
     * Android requires this static CREATOR field to rebuild Action objects and arrays from a
     * Parcel.
     */
    public static final Creator<Action> CREATOR = new Creator<Action>() {
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
