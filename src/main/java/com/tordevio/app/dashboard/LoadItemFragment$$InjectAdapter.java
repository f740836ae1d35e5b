package com.tordevio.app.dashboard;

import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.scanning.RescanManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a type's dependencies.
 */
public final class LoadItemFragment$$InjectAdapter extends Binding<LoadItemFragment>
    implements Provider<LoadItemFragment>, MembersInjector<LoadItemFragment>
{
  private Binding<LoadManager> mLoadManager;
  private Binding<RescanManager> mRescanManager;
  private Binding<DashboardFragment> supertype;

  public LoadItemFragment$$InjectAdapter()
  {
    // The first key provides instances and the second injects members. False marks the binding as
    // not a singleton, so every get() builds a new fragment.
    super( "com.tordevio.app.dashboard.LoadItemFragment", "members/com.tordevio.app.dashboard.LoadItemFragment", false, LoadItemFragment.class );
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings( "unchecked" )
  @Override
  public void attach( Linker linker )
  {
    mLoadManager = (Binding<LoadManager>) linker.requestBinding( "com.tordevio.sdk.loads.LoadManager", LoadItemFragment.class, getClass().getClassLoader() );
    mRescanManager = (Binding<RescanManager>) linker.requestBinding( "com.tordevio.sdk.scanning.RescanManager", LoadItemFragment.class, getClass().getClassLoader() );
    // The supertype is requested by its members key so DashboardFragment's own injected fields are
    // filled too.
    supertype = (Binding<DashboardFragment>) linker.requestBinding( "members/com.tordevio.app.dashboard.DashboardFragment", LoadItemFragment.class, getClass().getClassLoader(), false, true );
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
  {
    // All three are member bindings; getBindings stays empty because the constructor takes no
    // arguments.
    injectMembersBindings.add( mLoadManager );
    injectMembersBindings.add( mRescanManager );
    injectMembersBindings.add( supertype );
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<T>}.
   */
  @Override
  public LoadItemFragment get()
  {
    LoadItemFragment result = new LoadItemFragment();
    injectMembers( result );
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<T>}.
   */
  @Override
  public void injectMembers( LoadItemFragment object )
  {
    object.mLoadManager = mLoadManager.get();
    object.mRescanManager = mRescanManager.get();
    // Own fields are set first, then the superclass's injected fields.
    supertype.injectMembers( object );
  }
}
