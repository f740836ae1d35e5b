package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.CropManager;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.inject.InjectingFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link ImageCropFragment#mDocument}</li>
 * <li>{@link ImageCropFragment#mCropManager}</li>
 * </ul>
 *
 * @generated
 */
public final class ImageCropFragment$$InjectAdapter extends Binding<ImageCropFragment>
    implements Provider<ImageCropFragment>, MembersInjector<ImageCropFragment> {
  private Binding<Document> mDocument;
  private Binding<CropManager> mCropManager;
  private Binding<InjectingFragment> supertype;

  public ImageCropFragment$$InjectAdapter() {
    super("com.tordevio.app.scanning.ImageCropFragment", "members/com.tordevio.app.scanning.ImageCropFragment", NOT_SINGLETON, ImageCropFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocument = (Binding<Document>) linker.requestBinding("@javax.inject.Named(value=current)/com.tordevio.sdk.scanning.Document", ImageCropFragment.class, getClass().getClassLoader());
    mCropManager = (Binding<CropManager>) linker.requestBinding("com.tordevio.sdk.scanning.CropManager", ImageCropFragment.class, getClass().getClassLoader());
    supertype = (Binding<InjectingFragment>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingFragment", ImageCropFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocument);
    injectMembersBindings.add(mCropManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public ImageCropFragment get() {
    ImageCropFragment result = new ImageCropFragment();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(ImageCropFragment object) {
    object.mDocument = mDocument.get();
    object.mCropManager = mCropManager.get();
    supertype.injectMembers(object);
  }

}
