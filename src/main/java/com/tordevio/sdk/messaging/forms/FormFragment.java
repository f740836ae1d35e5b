/*
 * Builds the input screen of a form in code and collects the values entered. onAttach takes the
 * host activity as Callbacks, and onCreateView makes the empty container. onActivityCreated then
 * calls refreshForm, which uses the host's form version or starts a loader by form code.
 * showFields rebuilds every view from mFormVersion and mValues, and each input's current
 * JsonElement lives in its view tag. getValues lays those tags over a copy of mValues; edits and
 * spinner changes are posted on the injected EventBus, and so is a long press on a favorite
 * pick-list option.
 */
package com.tordevio.sdk.messaging.forms;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.R;
import com.tordevio.sdk.messaging.event.FieldValueChangedEvent;
import com.tordevio.sdk.messaging.event.RequestDeleteFavoriteEvent;
import com.tordevio.sdk.messaging.forms.internal.TreeSync;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The screen a form is filled in on. The form version is either loaded by its form's code or
 * handed over by the host activity (Callbacks.getFormVersion()); the fields are shown in sort
 * order, each input view holding its current value in its field_value tag. A change posts
 * FieldValueChangedEvent; validate() answers the host through Callbacks.onValidated.
 */
public class FormFragment extends InjectingFragment implements LoaderManager.LoaderCallbacks<FormVersion> {
    private static final String LOG_TAG = FormFragment.class.getName();

    public static final String ARG_FORM_CODE = "ARG_FORM_CODE";
    public static final String ARG_FIELD_VALUES = "ARG_FIELD_VALUES";

    /**
     * Field type codes that get their own handling in showFields; any other code, or none, gets a
     * text input.
     */
    public static final String TYPE_STATIC_TEXT = "STATIC-TEXT";
    public static final String TYPE_PICK_LIST = "PICK-LIST";

    public interface Callbacks {
        void onFormVersionLoaded(FormVersion formVersion);

        void onNoSuchFormVersion();

        void onValidated(boolean isValid);

        /** A form version built by the host, or null to load the form by its code. */
        FormVersion getFormVersion();
    }

    @Inject protected EventBus mEventBus;
    @Inject protected ConversationManager mConversationManager;

    protected Callbacks mCallbacks;
    protected FormVersion mFormVersion;
    /**
     * Values given to the form, by field code. It is empty by default and is replaced in onCreate
     * from the arguments and in updateFields. Inputs read their starting value from here; later
     * edits are kept only in the view tags.
     */
    protected JsonObject mValues = new JsonObject();
    /** The input view of each field code, in display order. */
    protected Map<String, View> mInputs = new LinkedHashMap<>();
    /**
     * Holds only fields that got an input view. Hidden and static-text fields never enter it, so
     * validate() does not check them, even when they are required.
     */
    protected Map<String, Field> mFields = new LinkedHashMap<>();
    /**
     * Null until onCreateView; showFields does nothing while it is null.
     */
    protected LinearLayout mContainer;

    public static FormFragment newInstance(JsonObject fieldValues) {
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        // Stored as a JSON string so it fits in the argument Bundle, and onCreate parses it back.
        // No form code is set, so the form version can only come from the host.
        args.putString(ARG_FIELD_VALUES, TreeSync.sGson.toJson(fieldValues));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @throws IllegalArgumentException for a missing form code
     */
    public static FormFragment newInstance(String formCode) {
        // An empty code is rejected as well as null.
        if (formCode == null || formCode.length() == 0) {
            throw new IllegalArgumentException("A form code is required.");
        }
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORM_CODE, formCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, or this cast throws ClassCastException.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String values = getArguments() == null ? null : getArguments().getString(ARG_FIELD_VALUES);
        if (values != null) {
            // A fragment made by newInstance(String) has no values argument and keeps the empty
            // object.
            mValues = JsonParser.parseString(values).getAsJsonObject();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built in code rather than inflated. A ScrollView takes a single child, so
        // every label and input goes into mContainer.
        ScrollView scroll = new ScrollView(getActivity());
        mContainer = new LinearLayout(getActivity());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mContainer);
        return scroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because refreshForm needs mCallbacks, set in onAttach, and mContainer, set in
        // onCreateView.
        refreshForm();
    }

    public FormVersion getFormVersion() {
        return mFormVersion;
    }

    /**
     * The given values with the values of the input views over them, by field code.
     */
    public JsonObject getValues() {
        // Copied so that laying input values over it leaves mValues unchanged. For example,
        // mValues {"a":"1","b":"2"} with the input for a tagged "9" gives {"a":"9","b":"2"}. An
        // input with no tag keeps the given value, or leaves its key out if there was none.
        JsonObject values = mValues.deepCopy();
        for (Map.Entry<String, View> input : mInputs.entrySet()) {
            JsonElement value = (JsonElement) input.getValue().getTag(R.id.field_value);
            if (value != null) {
                values.add(input.getKey(), value);
            }
        }
        return values;
    }

    /**
     * A form is valid when every required field has a non-empty value.
     */
    public void validate() {
        JsonObject values = getValues();
        boolean valid = true;
        for (Field field : mFields.values()) {
            if (Boolean.TRUE.equals(field.getRequired())) {
                JsonElement value = values.get(field.getCode());
                // &= keeps checking every field but stays false once one fails. Each value is
                // taken as a string and trimmed, so " " counts as empty, while a pick-list value
                // of 3 becomes "3" and passes.
                valid &= value != null && !value.isJsonNull() && value.getAsString().trim().length() > 0;
            }
        }
        mCallbacks.onValidated(valid);
    }

    /**
     * Replaces the values and shows them in the fields.
     */
    public void updateFields(JsonObject values) {
        // The copy keeps later changes to the caller's object out of the form. showFields rebuilds
        // every input from these values, so text typed earlier that is not present here is lost.
        mValues = values.deepCopy();
        showFields();
    }

    /**
     * Reads the form version again (loaded by code, or from the host) and shows it.
     */
    public void refreshForm() {
        String formCode = getArguments() == null ? null : getArguments().getString(ARG_FORM_CODE);
        FormVersion hostVersion = mCallbacks.getFormVersion();
        // A host version wins over the form code. With neither, mFormVersion becomes null and
        // showFields just clears the screen.
        if (hostVersion != null || formCode == null) {
            mFormVersion = hostVersion;
            showFields();
        } else {
            // restartLoader is used rather than initLoader, so each refresh loads again instead of
            // reusing an earlier result.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<FormVersion> onCreateLoader(int id, Bundle args) {
        // Only reached through the loader branch of refreshForm, which runs only when the
        // arguments hold a form code.
        return mConversationManager.createFormVersionLoader(getArguments().getString(ARG_FORM_CODE));
    }

    @Override
    public void onLoadFinished(Loader<FormVersion> loader, FormVersion formVersion) {
        mFormVersion = formVersion;
        // On a null result the host is told and the screen is not rebuilt, so views from an
        // earlier version, if any, stay.
        if (formVersion == null) {
            mCallbacks.onNoSuchFormVersion();
        } else {
            // The fields are on screen before the host hears of the load.
            showFields();
            mCallbacks.onFormVersionLoaded(formVersion);
        }
    }

    @Override
    public void onLoaderReset(Loader<FormVersion> loader) {
    }

    protected void showFields() {
        if (mContainer == null) {
            return;
        }
        // All three are cleared together so that views, inputs and fields from a previous rebuild
        // do not linger.
        mContainer.removeAllViews();
        mInputs.clear();
        mFields.clear();
        if (mFormVersion == null || mFormVersion.getFields() == null) {
            return;
        }
        // Sorted on a copy so the version's own list keeps its order. Null sort orders count as 0
        // and the sort is stable: orders 2, null, 1 come out as null, 1, 2, and ties keep their
        // list order.
        List<Field> fields = new ArrayList<>(mFormVersion.getFields());
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return Integer.compare(a.getSortOrder() == null ? 0 : a.getSortOrder(), b.getSortOrder() == null ? 0 : b.getSortOrder());
            }
        });
        for (Field field : fields) {
            // Only an explicit false hides a field; a null visible flag still shows it, label
            // included.
            if (Boolean.FALSE.equals(field.getVisible())) {
                continue;
            }
            TextView label = new TextView(getActivity());
            // Labels are read as HTML, and LinkMovementMethod makes links in them clickable. A
            // null label shows as empty text.
            label.setText(Html.fromHtml(field.getLabel() == null ? "" : field.getLabel()));
            label.setMovementMethod(LinkMovementMethod.getInstance());
            mContainer.addView(label);
            // Static text is a label alone, with no input and no entry in mInputs or mFields.
            if (TYPE_STATIC_TEXT.equals(field.getFieldTypeCode())) {
                continue;
            }
            View input = TYPE_PICK_LIST.equals(field.getFieldTypeCode()) ? createPickList(field) : createText(field);
            mContainer.addView(input);
            // Keyed by field code, so a second field with the same code replaces the first in both
            // maps while both views stay on screen.
            mInputs.put(field.getCode(), input);
            mFields.put(field.getCode(), field);
        }
    }

    protected View createText(final Field field) {
        final EditText text = new EditText(getActivity());
        JsonElement value = mValues.get(field.getCode());
        // A JSON null counts as no value: the text stays empty, no tag is set, and getValues keeps
        // whatever mValues held.
        if (value != null && !value.isJsonNull()) {
            text.setText(value.getAsString());
            text.setTag(R.id.field_value, value);
        }
        // The listener is added after setText, so filling in the starting value posts no event.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change, keystroke by keystroke, replaces the tag with the whole text as a
                // string and posts an event.
                text.setTag(R.id.field_value, new JsonPrimitive(s.toString()));
                mEventBus.post(new FieldValueChangedEvent(text, field));
            }
        });
        return text;
    }

    /**
     * A spinner over the metadata's options ({"options": [{"label", "value", "favorite"}]}). A long
     * press on a favorite option asks the host to delete it.
     */
    protected View createPickList(final Field field) {
        final List<String> labels = new ArrayList<>();
        final List<JsonObject> options = new ArrayList<>();
        if (field.getMetadata() != null) {
            // labels and options are filled in step, so one spinner position indexes both lists.
            JsonArray array = JsonParser.parseString(field.getMetadata()).getAsJsonObject().getAsJsonArray("options");
            for (JsonElement option : array) {
                options.add(option.getAsJsonObject());
                labels.add(option.getAsJsonObject().get("label").getAsString());
            }
        }
        final Spinner spinner = new Spinner(getActivity());
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
        JsonElement value = mValues.get(field.getCode());
        for (int i = 0; i < options.size(); i++) {
            // Values are compared as JsonElements, so types matter: a string "3" does not match a
            // numeric 3. The loop does not stop at a match, so the last matching option is
            // selected.
            if (value != null && options.get(i).get("value").equals(value)) {
                spinner.setSelection(i);
            }
        }
        if (!options.isEmpty()) {
            // Tags the value of the option the spinner has selected, which is the first one when
            // no value matched, so getValues returns a value for an untouched pick list.
            spinner.setTag(R.id.field_value, options.get(spinner.getSelectedItemPosition()).get("value"));
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonElement selected = options.get(position).get("value");
                // The spinner also reports its initial selection. Since the tag already holds that
                // value, no event is posted for it, only for a real change.
                if (!selected.equals(spinner.getTag(R.id.field_value))) {
                    spinner.setTag(R.id.field_value, selected);
                    mEventBus.post(new FieldValueChangedEvent(spinner, field));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = spinner.getSelectedItemPosition();
                // Returning false for options that are not favorites leaves the long press
                // unconsumed.
                if (position < 0 || position >= options.size() || !options.get(position).has("favorite")
                        || !options.get(position).get("favorite").getAsBoolean()) {
                    return false;
                }
                Log.d(LOG_TAG, "Requesting deletion of favorite " + options.get(position));
                // This only posts the request with the option's value; the option stays in this
                // spinner until the form is rebuilt.
                mEventBus.post(new RequestDeleteFavoriteEvent(options.get(position).get("value").getAsString()));
                return true;
            }
        });
        return spinner;
    }
}
