package com.tordevio.sdk.messaging.forms.loader;

import androidx.loader.content.AsyncTaskLoader;

import com.tordevio.sdk.messaging.forms.DaoSession;
import com.tordevio.sdk.util.IConfig;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} for {@link RoutePreferencesLoader}.
 */
public final class RoutePreferencesLoader$$InjectAdapter extends Binding<RoutePreferencesLoader>
    implements MembersInjector<RoutePreferencesLoader>
{
  private Binding<IConfig> mConfig;
  private Binding<DaoSession> mSession;
  private Binding<AsyncTaskLoader> supertype;

  public RoutePreferencesLoader$$InjectAdapter()
  {
    // Has no provide key, so this binding only injects members into an existing loader. It is not
    // a singleton.
    super(null, "members/com.tordevio.sdk.messaging.forms.loader.RoutePreferencesLoader", false, RoutePreferencesLoader.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // This key must match the @Named qualifier on the field. Renaming the qualifier requires
    // changing this string.
    mSession = (Binding<DaoSession>) linker.requestBinding("@javax.inject.Named(value=messaging-session)/com.tordevio.sdk.messaging.forms.DaoSession", RoutePreferencesLoader.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", RoutePreferencesLoader.class, getClass().getClassLoader());
    // Also injects AsyncTaskLoader's members. The false flag lets that type have none.
    supertype = (Binding<AsyncTaskLoader>) linker.requestBinding("members/androidx.loader.content.AsyncTaskLoader", RoutePreferencesLoader.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All three must be registered here so the linker resolves them before injectMembers runs.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RoutePreferencesLoader object)
  {
    // Fills this class's fields first, then passes the object to the supertype binding.
    object.mSession = mSession.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
