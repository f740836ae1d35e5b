package com.tordevio.app.todo;

import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<TodoListFragment>} implementation which satisfies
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
public final class TodoListFragment$$InjectAdapter extends Binding<TodoListFragment>
    implements Provider<TodoListFragment>, MembersInjector<TodoListFragment> {
  private Binding<TodoManager> mTodoManager;
  private Binding<DocumentManager> mDocumentManager;
  private Binding<IConfig> mConfig;
  private Binding<InjectingFragment> supertype;

  /** Creates a binding for fields annotated by this class. */
  public TodoListFragment$$InjectAdapter() {
    // Provide key and members key for this type. false marks the binding as not a singleton.
    super("com.tordevio.app.todo.TodoListFragment", "members/com.tordevio.app.todo.TodoListFragment", false, TodoListFragment.class);
  }

  /** Binds each field annotated by this class. */
  @Override public void attach(Linker linker) {
    mTodoManager = (Binding<TodoManager>) linker.requestBinding("com.tordevio.sdk.loads.TodoManager",
        TodoListFragment.class, getClass().getClassLoader());
    mDocumentManager = (Binding<DocumentManager>) linker.requestBinding("com.tordevio.sdk.scanning.DocumentManager",
        TodoListFragment.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig",
        TodoListFragment.class, getClass().getClassLoader());
    // The supertype is bound by its members key only. The trailing flags let it have no @Inject
    // fields of its own.
    supertype = (Binding<InjectingFragment>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingFragment",
        TodoListFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code getBindings} or
   * {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections, so getBindings stays empty.
    injectMembersBindings.add(mTodoManager);
    injectMembersBindings.add(mDocumentManager);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /** Returns an injected instance of this type. */
  @Override public TodoListFragment get() {
    // Builds with the no-arg constructor and then fills the fields.
    TodoListFragment result = new TodoListFragment();
    injectMembers(result);
    return result;
  }

  /** Injects the fields of {@code object}. */
  @Override public void injectMembers(TodoListFragment object) {
    // This class's fields are filled first, then InjectingFragment injects its own members into
    // the same object.
    object.mTodoManager = mTodoManager.get();
    object.mDocumentManager = mDocumentManager.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }
}
