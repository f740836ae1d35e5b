package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link PageListActivity#mDocumentPage}</li>
 * <li>{@link PageListActivity#mDocument}</li>
 * <li>{@link PageListActivity#mBatch}</li>
 * <li>{@link PageListActivity#mDocumentManager}</li>
 * <li>{@link PageListActivity#mRescanManager}</li>
 * <li>{@link PageListActivity#mConfig}</li>
 * </ul>
 *
 * @generated
 */
public final class PageListActivity$$InjectAdapter extends Binding<PageListActivity>
    implements Provider<PageListActivity>, MembersInjector<PageListActivity> {
  private Binding<Lazy<DocumentPage>> mDocumentPage;
  private Binding<Document> mDocument;
  private Binding<List<Document>> mBatch;
  private Binding<DocumentManager> mDocumentManager;
  private Binding<RescanManager> mRescanManager;
  private Binding<IConfig> mConfig;
  private Binding<InjectingActionBarActivity> supertype;

  public PageListActivity$$InjectAdapter() {
    super("com.tordevio.app.scanning.PageListActivity", "members/com.tordevio.app.scanning.PageListActivity", NOT_SINGLETON, PageListActivity.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocumentPage = (Binding<Lazy<DocumentPage>>) linker.requestBinding("dagger.Lazy<com.tordevio.sdk.scanning.DocumentPage>", PageListActivity.class, getClass().getClassLoader());
    mDocument = (Binding<Document>) linker.requestBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", PageListActivity.class, getClass().getClassLoader());
    mBatch = (Binding<List<Document>>) linker.requestBinding("@javax.inject.Named(value=batch)/java.util.List<com.tordevio.sdk.scanning.Document>", PageListActivity.class, getClass().getClassLoader());
    mDocumentManager = (Binding<DocumentManager>) linker.requestBinding("com.tordevio.sdk.scanning.DocumentManager", PageListActivity.class, getClass().getClassLoader());
    mRescanManager = (Binding<RescanManager>) linker.requestBinding("com.tordevio.sdk.scanning.RescanManager", PageListActivity.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", PageListActivity.class, getClass().getClassLoader());
    supertype = (Binding<InjectingActionBarActivity>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingActionBarActivity", PageListActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocumentPage);
    injectMembersBindings.add(mDocument);
    injectMembersBindings.add(mBatch);
    injectMembersBindings.add(mDocumentManager);
    injectMembersBindings.add(mRescanManager);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public PageListActivity get() {
    PageListActivity result = new PageListActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(PageListActivity object) {
    object.mDocumentPage = mDocumentPage.get();
    object.mDocument = mDocument.get();
    object.mBatch = mBatch.get();
    object.mDocumentManager = mDocumentManager.get();
    object.mRescanManager = mRescanManager.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
