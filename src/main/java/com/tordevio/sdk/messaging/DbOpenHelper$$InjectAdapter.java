package com.tordevio.sdk.messaging;

import com.tordevio.sdk.messaging.forms.DaoMaster;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DbOpenHelper>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Creating new GraphAdapters for subclasses.
 * <li>Handling circular dependencies supported through state tracking.
 * </ul>
 * Note: This was generated for use with Dagger. Modifications will be
 * overwritten.
 */
public final class DbOpenHelper$$InjectAdapter extends Binding<DbOpenHelper> implements MembersInjector<DbOpenHelper> {
  /**
   * Field injection only; this adapter has no Provider, so the helper is constructed elsewhere and
   * injected afterwards.
   */
  private Binding<IConfig> mConfig;
  private Binding<DaoMaster.DevOpenHelper> supertype;

  public DbOpenHelper$$InjectAdapter() {
    // Null provide key: only the members key is bound, and NOT_SINGLETON means nothing is shared
    // between injections.
    super(null, "members/com.tordevio.sdk.messaging.DbOpenHelper", NOT_SINGLETON, DbOpenHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mConfig = (Binding<IConfig>)linker.requestBinding("com.tordevio.sdk.util.IConfig", DbOpenHelper.class, getClass().getClassLoader());
    // Requests the superclass's members binding so fields declared on DaoMaster.DevOpenHelper are
    // injected too.
    supertype = (Binding<DaoMaster.DevOpenHelper>)linker.requestBinding("members/com.tordevio.sdk.messaging.forms.DaoMaster$DevOpenHelper", DbOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather a complete list of the injectable
   * values required by this type and its dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies; no constructor bindings exist, so getBindings stays
    // empty.
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally initialize fields and methods, which make up the
   * members injections.
   */
  @Override
  public void injectMembers(DbOpenHelper object) {
    // The own field is set first, then superclass members.
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
