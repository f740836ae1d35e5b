/*
 * Wires the ten injected fields of SessionEventListener through Dagger's runtime linker without
 * reflection. The linker first calls attach, which asks for one binding per field by its string
 * key. getDependencies then reports those same bindings so the graph can be checked, and
 * injectMembers copies each binding's value into the matching field of a given listener. The
 * bindings live in this adapter's fields, so attach must run before either other method, or they
 * would add or dereference null. Nine keys name dagger.Lazy wrappers, so those managers are only
 * built when the listener calls get on them; EventBus is resolved directly.
 */
package com.tordevio.app;

import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.RescanManager;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * A {@code Binding<SessionEventListener>} implementation which satisfies
 * Dagger's infrastructure requirements including: Using Keys as lookup
 * keys, Injecting annotated and unannotated fields, Copying annotations, Including
 * Bindings of all dependencies, Satisfying the Binding's contract, Being
 * Linkable to resolve dependencies, Being a small standalone type to
 * accommodate Android's strict limits, Avoid reflection.
 * <br>
 * By being also MembersInjector, annotated fields were injected independently.
 */
public final class SessionEventListener$$InjectAdapter extends Binding<SessionEventListener> implements MembersInjector<SessionEventListener> {

    private Binding<Lazy<AuthManager>> mAuthManager;
    private Binding<Lazy<ConversationManager>> mConversationManager;
    private Binding<Lazy<DocumentManager>> mDocumentManager;
    /**
     * The only dependency without a Lazy wrapper, so its get() yields the bus instance itself.
     */
    private Binding<EventBus> mEventBus;
    private Binding<Lazy<InMotionDetector>> mInMotionDetector;
    private Binding<Lazy<LoadManager>> mLoadManager;
    private Binding<Lazy<PayrollManager>> mPayrollManager;
    private Binding<Lazy<RescanManager>> mRescanManager;
    private Binding<Lazy<SessionManager>> mSessionManager;
    private Binding<Lazy<TodoManager>> mTodoManager;

    public SessionEventListener$$InjectAdapter() {
        // Passing null as the provide key and a "members/" key makes this a members-only binding:
        // it fills fields of an instance built elsewhere and never constructs one. The false means
        // it is not a singleton binding.
        super(null, "members/com.tordevio.app.SessionEventListener", false, SessionEventListener.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key must match, character for character, the type string the module binding is
        // registered under. SessionEventListener.class is passed as the requester, and this
        // adapter's class loader loads the named type.
        mLoadManager = (Binding<Lazy<LoadManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.loads.LoadManager>", SessionEventListener.class, getClass().getClassLoader());
        mDocumentManager = (Binding<Lazy<DocumentManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.scanning.DocumentManager>", SessionEventListener.class, getClass().getClassLoader());
        mEventBus = (Binding<EventBus>)linker.requestBinding("de.greenrobot.event.EventBus", SessionEventListener.class, getClass().getClassLoader());
        mSessionManager = (Binding<Lazy<SessionManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.auth.SessionManager>", SessionEventListener.class, getClass().getClassLoader());
        mAuthManager = (Binding<Lazy<AuthManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.auth.AuthManager>", SessionEventListener.class, getClass().getClassLoader());
        mRescanManager = (Binding<Lazy<RescanManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.scanning.RescanManager>", SessionEventListener.class, getClass().getClassLoader());
        mConversationManager = (Binding<Lazy<ConversationManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.messaging.ConversationManager>", SessionEventListener.class, getClass().getClassLoader());
        mInMotionDetector = (Binding<Lazy<InMotionDetector>>)linker.requestBinding("dagger.Lazy<com.tordevio.app.inmotion.InMotionDetector>", SessionEventListener.class, getClass().getClassLoader());
        mTodoManager = (Binding<Lazy<TodoManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.loads.TodoManager>", SessionEventListener.class, getClass().getClassLoader());
        mPayrollManager = (Binding<Lazy<PayrollManager>>)linker.requestBinding("dagger.Lazy<com.tordevio.sdk.loads.PayrollManager>", SessionEventListener.class, getClass().getClassLoader());
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Everything goes into injectMembersBindings because it feeds field injection. getBindings
        // stays untouched since no constructor arguments are needed.
        injectMembersBindings.add(mLoadManager);
        injectMembersBindings.add(mDocumentManager);
        injectMembersBindings.add(mEventBus);
        injectMembersBindings.add(mSessionManager);
        injectMembersBindings.add(mAuthManager);
        injectMembersBindings.add(mRescanManager);
        injectMembersBindings.add(mConversationManager);
        injectMembersBindings.add(mInMotionDetector);
        injectMembersBindings.add(mTodoManager);
        injectMembersBindings.add(mPayrollManager);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract specified by {@link Binding#injectMembers}.
     */
    @Override
    public void injectMembers(SessionEventListener object) {
        // Writes straight into the listener's protected fields, which is possible because both
        // classes share a package. For the Lazy bindings, get() returns a wrapper, so this step
        // constructs no manager.
        object.mLoadManager = mLoadManager.get();
        object.mDocumentManager = mDocumentManager.get();
        object.mEventBus = mEventBus.get();
        object.mSessionManager = mSessionManager.get();
        object.mAuthManager = mAuthManager.get();
        object.mRescanManager = mRescanManager.get();
        object.mConversationManager = mConversationManager.get();
        object.mInMotionDetector = mInMotionDetector.get();
        object.mTodoManager = mTodoManager.get();
        object.mPayrollManager = mPayrollManager.get();
    }

}
