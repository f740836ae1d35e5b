/*
 * Three inputs build the pre-scan properties screen: the intent's field values and the session's
 * document types, both read in onCreate, and an optional child FormFragment kept under
 * TAG_FORM_FRAGMENT. The form's callbacks reach this fragment through DocumentPropertiesActivity,
 * so a loaded form is filled in, a missing one is removed, and a validation result drives
 * onValidated. Next either asks the form to validate or, with no loaded form, calls
 * onValidated(true) itself. onValidated merges the values and passes them to the activity's
 * startPageList. mFieldValues and mTypes are set before the view is built and read again on Next.
 */
package com.tordevio.app.scanning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.DocumentType;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.util.inject.InjectingFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The document's type, picked from the signed-in identity's DriveAxle document types, and the
 * fields of its form (ARG_FORM_CODE, when there is one), filled in beforehand with the intent's
 * field values (ARG_FIELD_JSON). Next validates the form, then hands the field values, with
 * DOC-TYPE set to the picked type, to the activity.
 */
public class DocumentPropertiesFragment extends InjectingFragment {
    protected static final String TAG_FORM_FRAGMENT = "TAG_FORM_FRAGMENT";

    @Inject protected SessionManager mSessionManager;

    /**
     * Kept in the same order as the spinner's labels, so a spinner position indexes this list
     * directly. It stays empty when the session has no DriveAxle types.
     */
    protected final List<DocumentType> mTypes = new ArrayList<DocumentType>();
    protected JsonObject mFieldValues = new JsonObject();
    protected Spinner mTypeSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String json = getActivity().getIntent().getStringExtra(DocumentPropertiesActivity.ARG_FIELD_JSON);
        if (json != null) {
            // The extra must hold a JSON object, because Gson's getAsJsonObject throws
            // IllegalStateException for any other JSON value.
            mFieldValues = JsonParser.parseString(json).getAsJsonObject();
        }
        Authentication auth = mSessionManager.getAuthentication();
        // Any missing link leaves mTypes empty, which hides the type picker and leaves the doc
        // type out of the result.
        if (auth != null && auth.isDriveAxleAuthenticated() && auth.getDriveAxleAuthentication().getDocumentTypes() != null) {
            mTypes.addAll(auth.getDriveAxleAuthentication().getDocumentTypes());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_properties, container, false);
        mTypeSpinner = (Spinner) view.findViewById(R.id.spinner_doc_type);

        // The type given in the field values is picked first.
        JsonElement given = mFieldValues.get(ScanFlowHelper.CODE_DOC_TYPE);
        List<String> labels = new ArrayList<String>();
        int selected = 0;
        for (DocumentType type : mTypes) {
            // When several types share the given name, the last one is selected, and no match
            // leaves position 0. For example, types A, B, C with B given select position 1.
            if (given != null && given.isJsonPrimitive() && given.getAsString().equals(type.getName())) {
                selected = labels.size();
            }
            labels.add(type.getLabel() != null ? type.getLabel() : type.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(adapter);
        mTypeSpinner.setSelection(selected);
        if (mTypes.isEmpty()) {
            mTypeSpinner.setVisibility(View.GONE);
            view.findViewById(R.id.label_doc_type).setVisibility(View.GONE);
        }

        String formCode = getActivity().getIntent().getStringExtra(DocumentPropertiesActivity.ARG_FORM_CODE);
        // After recreation the child fragment manager restores the form under its tag, so adding
        // it again would leave two forms.
        if (savedInstanceState == null && formCode != null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_form, FormFragment.newInstance(formCode), TAG_FORM_FRAGMENT).commit();
        }

        view.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A form whose version has not loaded, or no form at all, skips validation.
                // Otherwise the result comes back through the activity's onValidated.
                if (getFormFragment() != null && getFormFragment().getFormVersion() != null) {
                    getFormFragment().validate();
                } else {
                    onValidated(true);
                }
            }
        });
        return view;
    }

    protected FormFragment getFormFragment() {
        return (FormFragment) getChildFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
    }

    /**
     * The form shows the given field values.
     */
    public void onFormVersionLoaded(FormVersion formVersion) {
        getFormFragment().updateFields(mFieldValues);
    }

    /**
     * Without its form, only the type is asked for.
     */
    public void onNoSuchFormVersion() {
        // commitAllowingStateLoss lets this callback arrive after state is saved. Once the removal
        // runs, getFormFragment returns null and Next skips validation.
        getChildFragmentManager().beginTransaction().remove(getFormFragment()).commitAllowingStateLoss();
    }

    public void onValidated(boolean isValid) {
        if (!isValid) {
            Toast.makeText(getActivity(), R.string.message_fix_invalid_items, Toast.LENGTH_SHORT).show();
            return;
        }
        // The values are copied so that a rejected or repeated Next starts again from the intent's
        // values. Form values replace same-named keys, then the picked type replaces the doc type.
        // For example, doc type X with a:1, form a:2 and type Y picked give doc type Y with a:2.
        JsonObject values = mFieldValues.deepCopy();
        if (getFormFragment() != null) {
            for (Map.Entry<String, JsonElement> entry : getFormFragment().getValues().entrySet()) {
                values.add(entry.getKey(), entry.getValue());
            }
        }
        if (!mTypes.isEmpty()) {
            values.addProperty(ScanFlowHelper.CODE_DOC_TYPE, mTypes.get(mTypeSpinner.getSelectedItemPosition()).getName());
        }
        ((DocumentPropertiesActivity) getActivity()).startPageList(values);
    }
}
