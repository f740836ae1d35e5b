package com.tordevio.app.todo;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import de.greenrobot.event.EventBus;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<TodoListActivity>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Resolving the bindings for each of this class' dependencies.
 * <li>Delegating injections to supertypes.
 * </ul>
 * <p>This class is public because it must be accessed by any injector that
 * has a just-in-time binding for a subclass. It should not be used in
 * application code directly.
 */
public final class TodoListActivity$$InjectAdapter extends Binding<TodoListActivity>
    implements Provider<TodoListActivity>, MembersInjector<TodoListActivity> {
  private Binding<TodoManager> mTodoManager;
  private Binding<ConversationManager> mConversationManager;
  private Binding<EventBus> mEventBus;
  private Binding<IConfig> mConfig;
  private Binding<InjectingActionBarDrawerActivity> supertype;

  /** Creates a binding for fields annotated by this class. */
  public TodoListActivity$$InjectAdapter() {
    // Provide key and members key for this type. false marks the binding as not a singleton.
    super("com.tordevio.app.todo.TodoListActivity", "members/com.tordevio.app.todo.TodoListActivity", false, TodoListActivity.class);
  }

  /** Binds each field annotated by this class. */
  @Override public void attach(Linker linker) {
    mTodoManager = (Binding<TodoManager>) linker.requestBinding("com.tordevio.sdk.loads.TodoManager",
        TodoListActivity.class, getClass().getClassLoader());
    mConversationManager = (Binding<ConversationManager>) linker.requestBinding("com.tordevio.sdk.messaging.ConversationManager",
        TodoListActivity.class, getClass().getClassLoader());
    mEventBus = (Binding<EventBus>) linker.requestBinding("de.greenrobot.event.EventBus",
        TodoListActivity.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig",
        TodoListActivity.class, getClass().getClassLoader());
    // The supertype is bound by its members key only. The trailing flags let it have no @Inject
    // fields of its own.
    supertype = (Binding<InjectingActionBarDrawerActivity>) linker.requestBinding("members/com.tordevio.app.InjectingActionBarDrawerActivity",
        TodoListActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code getBindings} or
   * {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections, so getBindings stays empty.
    injectMembersBindings.add(mTodoManager);
    injectMembersBindings.add(mConversationManager);
    injectMembersBindings.add(mEventBus);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /** Returns an injected instance of this type. */
  @Override public TodoListActivity get() {
    // Builds with the no-arg constructor and then fills the fields.
    TodoListActivity result = new TodoListActivity();
    injectMembers(result);
    return result;
  }

  /** Injects the fields of {@code object}. */
  @Override public void injectMembers(TodoListActivity object) {
    // This class's fields are filled first, then the supertype injects its own members into the
    // same object.
    object.mTodoManager = mTodoManager.get();
    object.mConversationManager = mConversationManager.get();
    object.mEventBus = mEventBus.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }
}
