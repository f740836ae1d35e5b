/*
 * Builds the intent extras for the document scanning screens and copies form field values onto
 * Document objects. fillDocPropsIntent and the seven-argument fillPageListIntent write the load,
 * scan mode flags, field JSON, batch control and a bundle of custom values into an Intent. The
 * shorter overloads fill in null or false for whatever they omit. saveToCustom and setMetadata go
 * the other way, writing bundle values or form JSON into a Document: known field codes go to
 * dedicated setters and every other key goes into the custom map. transferForBatch trims a
 * document's field JSON down to the properties the batch control lists for copying.
 */
package com.tordevio.app.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.scanning.BatchScanControl;
import com.tordevio.sdk.scanning.Document;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Util functions used to help create documents.
 */
public class ScanFlowHelper {
  private static final String LOG_TAG = ScanFlowHelper.class.getName();

  /**
   * Set from the load in fillDocPropsIntent and routed to setLoadNumber by setMetadata.
   */
  public static final String CODE_LOAD_NUMBER = "LOAD-NUMBER";
  /** FormVersion field for organization to choose a Customer to recipient a document. */
  public static final String CODE_RECIPIENT = "RECIPIENT";
  /** FormVersion field for organization to choose a Document type. */
  public static final String CODE_DOC_TYPE = "DOC-TYPE";
  /** FormVersion field for organization to choose a Bill of Lading number. */
  public static final String CODE_BOL_NUMBER = "BOL-NUMBER";

  /**
   * Holds "PHOTOGRAPH" for photograph scans and "DOCUMENT" otherwise; setMetadata stores it as an
   * ordinary custom value.
   */
  public static final String CODE_SCAN_MODE = "SCAN-MODE";

  /**
   * Shared serializer for the field JSON extras and for nested object values stored in custom.
   */
  public static Gson sGson = new Gson();

  /**
   * Each entry becomes a string extra; a null map yields an empty bundle, so ARG_CUSTOM is always
   * present.
   */
  protected static Bundle asBundle(Map<String, String> map) {
    Bundle b = new Bundle();
    if (map != null) {
      for (Entry<String, String> entry : map.entrySet()) {
        b.putString(entry.getKey(), entry.getValue());
      }
    }
    return b;
  }

  /**
   * Comparing on the literal means a null scan type simply matches nothing.
   */
  protected static boolean isPhotoScanType(String scanType) {
    return "photograph".equals(scanType);
  }

  protected static boolean isDocScanType(String scanType) {
    return "document".equals(scanType);
  }

  protected static boolean isFormSpecifiedScanType(String scanType) {
    return "form-specified".equals(scanType);
  }

  public static boolean isValidEmail(CharSequence target) {
    // Null or empty input is rejected before the pattern is tried.
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  /**
   * Fills the intent with the form code, scan mode flags, field values, batch control and
   * custom values needed to edit a document's properties.
   */
  public static void fillDocPropsIntent(Intent i, Load load, Map<String, String> custom,
                                        JsonObject fieldValues, String scanType,
                                        String formCodeForSpecifiedScanType,
                                        BatchScanControl batch, boolean addDocType) {

    // A caller-supplied object is modified in place: LOAD-NUMBER and SCAN-MODE are added to it.
    if (fieldValues == null) {
      fieldValues = new JsonObject();
    }

    if (load != null) {
      fieldValues.addProperty(CODE_LOAD_NUMBER, load.getOrderNumber());
      i.putExtra("ARG_LOAD_ID", load.getId());
    }

    // Written even when null.
    i.putExtra("ARG_FORM_CODE", formCodeForSpecifiedScanType);

    // A photograph scan sets ARG_PHOTOGRAPH_MODE to true. A form-specified scan sets
    // ARG_USE_FORM_SCAN_TYPE and leaves the photograph flag unset. Any other value, including
    // null, sets the flag to false; for example, "document" gives ARG_PHOTOGRAPH_MODE false and
    // SCAN-MODE "DOCUMENT".
    if (isPhotoScanType(scanType)) {
      i.putExtra("ARG_PHOTOGRAPH_MODE", true);
      fieldValues.addProperty(CODE_SCAN_MODE, "PHOTOGRAPH");
    } else if (isFormSpecifiedScanType(scanType)) {
      i.putExtra("ARG_USE_FORM_SCAN_TYPE", true);
      fieldValues.addProperty(CODE_SCAN_MODE, "DOCUMENT");
    } else {// default
      i.putExtra("ARG_PHOTOGRAPH_MODE", false);
      fieldValues.addProperty(CODE_SCAN_MODE, "DOCUMENT");
    }

    // Serialized only after the load number and scan mode have been added, so the JSON carries
    // both.
    i.putExtra("ARG_FIELD_JSON", sGson.toJson(fieldValues));

    if (batch != null) {
      Log.d("eleos", "before putExtra");
      i.putExtra("ARG_BATCH", batch);
      Log.d("eleos", "after putExtra");
    }

    Bundle b = asBundle(custom);
    i.putExtra("ARG_ADD_DOC_TYPE", addDocType);
    i.putExtra("ARG_CUSTOM", b);
  }

  public static void fillPageListIntent(Intent i, Map<String, String> custom) {
    // Passes a null scan type to the three-argument overload, which in turn delegates to the
    // seven-argument form.
    fillPageListIntent(i, custom, null);
  }

  public static void fillPageListIntent(Intent i, Load load, Map<String, String> custom) {
    fillPageListIntent(i, load, custom, null, null, null, false);
  }

  public static void fillPageListIntent(Intent i, Map<String, String> custom, String scanType) {
    fillPageListIntent(i, null, custom, null, scanType, null, false);
  }

  public static void fillPageListIntent(Intent i, Map<String, String> custom,
                                        JsonObject fieldValues, String scanType) {
    fillPageListIntent(i, null, custom, fieldValues, scanType, null, false);
  }
  
  public static void fillPageListIntent(Intent i, Map<String, String> custom,
      JsonObject fieldValues, String scanType, BatchScanControl batch) {
    fillPageListIntent(i, null, custom, fieldValues, scanType, batch, false);
}

  public static void fillPageListIntent(Intent i, Load load, Map<String, String> custom,
                                        JsonObject fieldValues, String scanType,
                                        BatchScanControl batch, boolean addDocType) {
    // Unlike fillDocPropsIntent, this leaves fieldValues unchanged. It uses the key
    // ARG_FIELD_VALUE_JSON, passes the load number as its own extra, and sets the photograph flag
    // only when it is true.
    if (isPhotoScanType(scanType)) {
      i.putExtra("ARG_PHOTOGRAPH_MODE", true);
    }
    if (fieldValues != null) {
      i.putExtra("ARG_FIELD_VALUE_JSON", sGson.toJson(fieldValues));
    }
    if (load != null) {
      i.putExtra("ARG_LOAD_NUMBER", load.getOrderNumber());
      i.putExtra("ARG_LOAD_ID", load.getId());
    }
    Bundle b = asBundle(custom);
    if (batch != null) {
      i.putExtra("ARG_BATCH", batch);
    }
    i.putExtra("ARG_ADD_DOC_TYPE", addDocType);
    i.putExtra("ARG_CUSTOM", b);
  }

  /**
   * Every value is stored through toString and a null value stays null; the document's custom map
   * is replaced as a whole.
   */
  public static void saveToCustom(Document d, Bundle b) {
    Map<String, String> map = new HashMap<String, String>();
    for (String key : b.keySet()) {
      Object bobj = b.get(key);
      String str = (bobj != null) ? bobj.toString() : null;
      map.put(key, str);
    }
    d.setCustom(map);
  }

  public static void setMetadata(Document d, JsonObject jsonObj) {

    for (Entry<String, JsonElement> entry : jsonObj.entrySet()) {
      String k = entry.getKey();

      // An explicit JSON null clears the key from custom and skips all other handling.
      if (entry.getValue().isJsonNull()) {
        // A null value removes any existing entry from custom.
        if (d.getCustom() != null && d.getCustom().containsKey(k)) {
          d.getCustom().remove(k);
        }
        continue;
      }

      // Set 'direct' metadata
      if (k.equals(CODE_LOAD_NUMBER)) {
        d.setLoadNumber(entry.getValue().getAsString());

      } else if (k.equals(CODE_BOL_NUMBER)) {
        d.setBillOfLadingNumber(entry.getValue().getAsString());

      } else if (k.equals(CODE_RECIPIENT)) {
        // Expected form: "email:<address>" or "account_id:<number>"
        String customerStringWithCode = entry.getValue().getAsString();
        if (customerStringWithCode != null) {
          // Only exactly two parts with a known prefix are used, so "email:a:b" or a bare value is
          // ignored; a non-numeric account id makes Integer.parseInt throw NumberFormatException
          // out of this method.
          String[] customerWithCodeSplit = customerStringWithCode.split(":");
          if (customerWithCodeSplit != null && customerWithCodeSplit.length == 2) {
            if ("email".equals(customerWithCodeSplit[0])) {
              d.setEmail(customerWithCodeSplit[1]);
            } else if ("account_id".equals(customerWithCodeSplit[0])) {
              d.setCustomerId(Integer.parseInt(customerWithCodeSplit[1]));
            }
          }
        }

      } else if (k.equals(CODE_DOC_TYPE)) {
        JsonElement e = jsonObj.get(CODE_DOC_TYPE);
        String[] types = null;
        // An array of strings or a single primitive is accepted, so "X" becomes {"X"}; an object
        // is logged and leaves the document types null.
        if (e instanceof JsonArray) {
          JsonArray a = jsonObj.get(CODE_DOC_TYPE).getAsJsonArray();
          types = new String[a.size()];
          for (int z = 0; z < a.size(); ++z) {
            types[z] = a.get(z).getAsString();
          }
        } else if (e instanceof JsonPrimitive) {
          types = new String[] { e.getAsString() };
        } else {
          Log.e(LOG_TAG, "ERROR: Unknown document type type: " + e.toString());
        }
        d.setDocTypes(types);

      } else {
        // Else set through custom (name-value pairs)
        if (d.getCustom() == null) {
          d.setCustom(new HashMap<String, String>());
        }

        // Primitives are stored as strings and objects as JSON text; arrays match neither branch
        // and are dropped.
        if (entry.getValue().isJsonPrimitive()) {
          d.getCustom().put(k, entry.getValue().getAsString());
        } else if (entry.getValue().isJsonObject()) {
          d.getCustom().put(k, sGson.toJson(entry.getValue()));
        }
      }
    }
  }

  /**
   * Keeps only the keys named in the batch copy properties, or returns null when there is no such
   * list or no field JSON. For example, properties {LOAD-NUMBER} applied to {LOAD-NUMBER, BOL-NUMBER} leave only
   * LOAD-NUMBER.
   */
  public static JsonObject transferForBatch(BatchScanControl batchControl, String mDocumentJson) {
    Gson gson = new Gson();
    // Gson returns null for null or empty input, which leads to the null return below.
    JsonObject jsonObj = gson.fromJson(mDocumentJson,
            JsonObject.class);

    if (jsonObj != null && batchControl.getBatchCopyProperties() != null) {
      // Iterates over a copy because removing keys from jsonObj while walking its own entry set
      // would disturb the iteration.
      Set<Entry<String, JsonElement>> set = new LinkedHashSet<Entry<String, JsonElement>>(
              jsonObj.entrySet());
      for (Entry<String, JsonElement> entry : set) {
        if (!batchControl.getBatchCopyProperties().contains(entry.getKey())) {
          jsonObj.remove(entry.getKey());
        }
      }
    } else {
      // Also covers a batch control without copy properties, so nothing is carried to the next
      // scan.
      jsonObj = null;
    }
    return jsonObj;
  }
}
