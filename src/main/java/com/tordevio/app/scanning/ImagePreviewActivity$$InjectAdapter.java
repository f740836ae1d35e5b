package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link ImagePreviewActivity#mDocument}</li>
 * </ul>
 *
 * @generated
 */
public final class ImagePreviewActivity$$InjectAdapter extends Binding<ImagePreviewActivity>
    implements Provider<ImagePreviewActivity>, MembersInjector<ImagePreviewActivity> {
  private Binding<Document> mDocument;
  private Binding<InjectingActionBarActivity> supertype;

  public ImagePreviewActivity$$InjectAdapter() {
    super("com.tordevio.app.scanning.ImagePreviewActivity", "members/com.tordevio.app.scanning.ImagePreviewActivity", NOT_SINGLETON, ImagePreviewActivity.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocument = (Binding<Document>) linker.requestBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", ImagePreviewActivity.class, getClass().getClassLoader());
    supertype = (Binding<InjectingActionBarActivity>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingActionBarActivity", ImagePreviewActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocument);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public ImagePreviewActivity get() {
    ImagePreviewActivity result = new ImagePreviewActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(ImagePreviewActivity object) {
    object.mDocument = mDocument.get();
    supertype.injectMembers(object);
  }

}
