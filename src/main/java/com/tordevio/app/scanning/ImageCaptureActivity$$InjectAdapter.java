package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingActivity;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link ImageCaptureActivity#mDocument}</li>
 * <li>{@link ImageCaptureActivity#mDocumentPage}</li>
 * <li>{@link ImageCaptureActivity#mConfig}</li>
 * </ul>
 *
 * @generated
 */
public final class ImageCaptureActivity$$InjectAdapter extends Binding<ImageCaptureActivity>
    implements Provider<ImageCaptureActivity>, MembersInjector<ImageCaptureActivity> {
  private Binding<Document> mDocument;
  private Binding<Lazy<DocumentPage>> mDocumentPage;
  private Binding<IConfig> mConfig;
  private Binding<InjectingActivity> supertype;

  public ImageCaptureActivity$$InjectAdapter() {
    super("com.tordevio.app.scanning.ImageCaptureActivity", "members/com.tordevio.app.scanning.ImageCaptureActivity", NOT_SINGLETON, ImageCaptureActivity.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocument = (Binding<Document>) linker.requestBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", ImageCaptureActivity.class, getClass().getClassLoader());
    mDocumentPage = (Binding<Lazy<DocumentPage>>) linker.requestBinding("dagger.Lazy<com.tordevio.sdk.scanning.DocumentPage>", ImageCaptureActivity.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", ImageCaptureActivity.class, getClass().getClassLoader());
    supertype = (Binding<InjectingActivity>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingActivity", ImageCaptureActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocument);
    injectMembersBindings.add(mDocumentPage);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public ImageCaptureActivity get() {
    ImageCaptureActivity result = new ImageCaptureActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(ImageCaptureActivity object) {
    object.mDocument = mDocument.get();
    object.mDocumentPage = mDocumentPage.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
