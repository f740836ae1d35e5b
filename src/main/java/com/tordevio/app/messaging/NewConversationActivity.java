package com.tordevio.app.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.messaging.task.LoadContactsTaskFragment;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.forms.Contact;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

/**
 * Starts a new conversation in one of two ways: the user picks a form, which opens
 * NewConversationFormActivity, or sends a chat through the chat fragment. Contacts load in a
 * headless task fragment.
 */
public class NewConversationActivity extends InjectingActionBarMotionActivity implements
        NewConversationFormVersionListFragment.Callbacks,
        LoadContactsTaskFragment.Callbacks,
        ChatFormFragment.OnFragmentInteractionListener {

    public static final String ARG_FORM_CODES = "ARG_FORM_CODES";
    public static final String ARG_LOAD_ORDER_NUMBER = "ARG_LOAD_ORDER_NUMBER";
    public static final String ARG_LOAD_DISPLAY_ID = "ARG_LOAD_DISPLAY_ID";
    public static final String ARG_FIELD_JSON = "ARG_FIELD_JSON";

    private static final String KEY_CONTACT_FIELD = "KEY_CONTACT_FIELD";

    protected static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    protected static final String TAG_CHAT_FRAGMENT = "TAG_CHAT_FRAGMENT";
    protected static final String TAG_CONTACTS_TASK_FRAGMENT = "TAG_CONTACTS_TASK_FRAGMENT";

    public static final int RESULT_NEW_CONVERSATION = RESULT_FIRST_USER;

    @Inject protected EventBus mEventBus;
    @Inject protected ConversationManager mConversationManager;
    private String mLoadOrderNumber = null;
    private String mLoadDisplayId;

    protected ViewSwitcher mViewSwitcher;
    protected FormVersion mChatForm;
    protected View mContactsLayout;
    protected TextView mContactsPicker;

    protected String mSelectedContactCode;
    protected boolean mFormVersionsLoaded = false;
    protected boolean mContactsLoaded = false;
    protected String mFieldJson = null;

    protected boolean mIsSynchronizing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        removeActionBarSpace();

        // Before the first sync, both loaded flags stay false until SynchronizeEndedEvent, so the
        // switcher keeps its first view.
        if (!ConversationService.hasEverSynced(this, mConfig)) {
            mIsSynchronizing = true;
        }

        // check if this is a chat with a load/order form versus a general chat
        if (getIntent().hasExtra(ARG_LOAD_ORDER_NUMBER)) {
            mLoadOrderNumber = getIntent().getStringExtra(ARG_LOAD_ORDER_NUMBER);
            // The display id is only read alongside an order number, and it is only forwarded when
            // one is present.
            mLoadDisplayId = getIntent().getStringExtra(ARG_LOAD_DISPLAY_ID);
        } else {
            Log.d("NewConversationActivity", "No loadReference found.");
        }

        // The bundle stays empty when no form codes are passed.
        Bundle forms = new Bundle();
        if (getIntent().hasExtra(ARG_FORM_CODES)) {
            forms.putStringArray(ARG_FORM_CODES, getIntent().getStringArrayExtra(ARG_FORM_CODES));
        }
        if (getIntent().hasExtra(ARG_FIELD_JSON)) {
            mFieldJson = getIntent().getStringExtra(ARG_FIELD_JSON);
        }

        // After recreation the fragment manager restores these fragments by tag. Adding them again
        // would create duplicates.
        if (getFragment() == null) {
            NewConversationFormVersionListFragment formsFragment = new NewConversationFormVersionListFragment();
            formsFragment.setArguments(forms);
            ChatFormFragment chatFragment = new ChatFormFragment();
            // The chat fragment stays hidden until setChatForm receives a non-null form.
            chatFragment.hide();
            LoadContactsTaskFragment contactsTaskFragment = new LoadContactsTaskFragment();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_form_list, formsFragment, TAG_FRAGMENT)
                    .replace(R.id.fragment_chat, chatFragment, TAG_CHAT_FRAGMENT)
                    // Add the recipients loader.
                    .add(R.id.container, contactsTaskFragment, TAG_CONTACTS_TASK_FRAGMENT)
                    .commit();

        }

        mContactsPicker = (TextView) findViewById(R.id.input_contact);
        mContactsLayout = findViewById(R.id.layout_contact);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.layout_switcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getFragment().refresh();
        getContactsTaskFragment().refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onFragmentInteraction(FormVersion formVersion) {
        Intent intent = new Intent(NewConversationActivity.this, NewConversationFormActivity.class);
        // This key must match the one NewConversationFormActivity reads.
        intent.putExtra("ARG_FORM_VERSION_ID", formVersion.getId());
        if (mLoadOrderNumber != null) {
            intent.putExtra(ARG_LOAD_ORDER_NUMBER, mLoadOrderNumber);
            // Pass the Load's Display Id
            intent.putExtra(ARG_LOAD_DISPLAY_ID, mLoadDisplayId);
        }
        if (mFieldJson != null){
            intent.putExtra(ARG_FIELD_JSON, mFieldJson);
        }
        Analytics.logEvent(Analytics.MessageEvent.MESSAGE_NEW_FORM);
        // Any result other than RESULT_CANCELED from this request closes this screen too; see
        // onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The form activity returned a result, finish out everything too
        if (resultCode != RESULT_CANCELED) {
            // The form activity's result code is passed on unchanged to this screen's caller, with the
            // todo handle that the request carried.
            setResult(resultCode, new Intent().putExtra("ARG_TODO_HANDLE", getIntent().getStringExtra("ARG_TODO_HANDLE")));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The code is saved only when a contact was chosen. On restore, getString returns null
        // otherwise.
        if (mSelectedContactCode != null) {
            outState.putString(KEY_CONTACT_FIELD, mSelectedContactCode);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs before onResume, so the restored code is in place when the contacts refresh
        // and onLoadComplete reselects it.
        mSelectedContactCode = savedInstanceState.getString(KEY_CONTACT_FIELD);
    }

    /**
     * A saved transaction ends this screen with RESULT_NEW_CONVERSATION.
     */
    public void onEvent(NewTransactionSavedEvent event) {
        setResult(RESULT_NEW_CONVERSATION);
        finish();
    }

    protected NewConversationFormVersionListFragment getFragment() {
        return (NewConversationFormVersionListFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
    }

    protected ChatFormFragment getChatFragment() {
        return (ChatFormFragment) getSupportFragmentManager().findFragmentByTag(TAG_CHAT_FRAGMENT);
    }

    protected LoadContactsTaskFragment getContactsTaskFragment() {
        return (LoadContactsTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_CONTACTS_TASK_FRAGMENT);
    }

    /**
     * Selecting a row makes that contact the recipient.
     */
    protected void showDialog(List<Contact> contacts) {
        final OptionAdapter adapter = new OptionAdapter(this, contacts);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Select a recipient")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setContact(adapter.getItem(which));
                        dialog.dismiss();
                    }

                })
                .create();

        dialog.show();
    }

    protected void updateSpinner() {
        // All three conditions must hold, and the switcher must still show its first (loading)
        // child. showNext() advances the switcher one child on every call.
        if (!mIsSynchronizing && mFormVersionsLoaded && mContactsLoaded
                && mViewSwitcher.getDisplayedChild() == 0) {
            mViewSwitcher.showNext();
        }
    }

    protected void setContact(Contact contact) {
        // The tag holds the Contact object that onFragmentInteraction(String) sends as the
        // recipient.
        mContactsPicker.setTag(contact);
        mContactsPicker.setText(contact.getName());
        mSelectedContactCode = contact.getCode();
        getChatFragment().setSendEnabled(true);
    }

    @Override
    public void onLoadComplete(final List<Contact> contacts) {
        // An empty list hides the picker and allows sending with no recipient.
        if (contacts.size() > 0) {
            mContactsPicker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // show the recipient picker if the user navigates via tab
                    if (hasFocus) {
                        showDialog(contacts);
                    }
                }
            });
            // A restored selection wins. Otherwise the code falls back to Contact.CODE_DEFAULT.
            final String code = mSelectedContactCode != null ? mSelectedContactCode : Contact.CODE_DEFAULT;

            // attempt to find the selected or default contact
            Contact defaultContact = Iterables.find(contacts, new Predicate<Contact>() {
                @Override public boolean apply(Contact input) {
                    return input.getCode().equals(code) && input.getDisplayWhenSending();
                }
            }, null);

            mContactsPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(contacts);
                }
            });

            mContactsLayout.setVisibility(View.VISIBLE);

            // Disable sending until a recipient is selected
            if (mContactsPicker.getText().length() == 0) {
                getChatFragment().setSendEnabled(false);
            }

            // If a value is explicitly set or we've found the default, put it in
            if (defaultContact != null) {
                setContact(defaultContact);
            }
        } else {
            mContactsLayout.setVisibility(View.GONE);
            getChatFragment().setSendEnabled(true);
        }

        // During the first sync the flag stays unset. The sync-end refresh calls this method
        // again.
        if (!mIsSynchronizing) {
            mContactsLoaded = true;
            updateSpinner();
        }
    }

    @Override
    public void onFragmentInteraction(String chat) {
        // Chat text is saved only after setChatForm has supplied a form. Otherwise it is dropped.
        if (mChatForm != null) {

            Contact recipient = null;
            // The recipient stays null when the list was empty or nothing was chosen.
            if(mContactsPicker.getTag() != null) {
                recipient = (Contact) mContactsPicker.getTag();
            }

            mConversationManager.saveNewChat(chat, mChatForm, mLoadOrderNumber, recipient);

            Analytics.logEvent(Analytics.MessageEvent.MESSAGE_NEW_CHAT);
        }
    }

    @Override
    public void setChatForm(FormVersion chatForm) {
        mChatForm = chatForm;

        if (mChatForm != null) {
            getChatFragment().show(chatForm);
        } else {
            getChatFragment().hide();
        }
    }

    @Override
    public void onLoadComplete() {
        if (!mIsSynchronizing) {
            mFormVersionsLoaded = true;
            updateSpinner();
        }
    }

    /**
     * This is delivered on the main thread, so it can touch the fragments directly.
     */
    public void onEventMainThread(SynchronizeEndedEvent event) {
        Log.d(mConfig.getTag(), "NewConversationActivity - Synchronize finished.");

        // The flag is cleared before the refreshes, so their load callbacks can mark both loads
        // complete.
        mIsSynchronizing = false;
        getFragment().refresh();
        getContactsTaskFragment().refresh();
    }

    protected static class OptionAdapter extends ArrayAdapter<Contact> {
        public OptionAdapter(Context context, List<Contact> contacts) {
            super(context, R.layout.support_simple_spinner_dropdown_item,
                    contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.support_simple_spinner_dropdown_item,
                        parent, false);
            }

            // The dropdown layout exposes its text view as android.R.id.text1.
            TextView vh = (TextView) convertView.findViewById(android.R.id.text1);
            vh.setText(getLabel(position));

            return convertView;
        }

        public String getLabel(int position) {
            return getItem(position).getName();
        }
    }
}
