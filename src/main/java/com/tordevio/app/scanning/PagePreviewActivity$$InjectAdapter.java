package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link PagePreviewActivity#mDocument}</li>
 * <li>{@link PagePreviewActivity#mConfig}</li>
 * </ul>
 *
 * @generated
 */
public final class PagePreviewActivity$$InjectAdapter extends Binding<PagePreviewActivity>
    implements Provider<PagePreviewActivity>, MembersInjector<PagePreviewActivity> {
  private Binding<Document> mDocument;
  private Binding<IConfig> mConfig;
  private Binding<InjectingActionBarActivity> supertype;

  public PagePreviewActivity$$InjectAdapter() {
    super("com.tordevio.app.scanning.PagePreviewActivity", "members/com.tordevio.app.scanning.PagePreviewActivity", NOT_SINGLETON, PagePreviewActivity.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocument = (Binding<Document>) linker.requestBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", PagePreviewActivity.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", PagePreviewActivity.class, getClass().getClassLoader());
    supertype = (Binding<InjectingActionBarActivity>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingActionBarActivity", PagePreviewActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocument);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public PagePreviewActivity get() {
    PagePreviewActivity result = new PagePreviewActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(PagePreviewActivity object) {
    object.mDocument = mDocument.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
