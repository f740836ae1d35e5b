package com.tordevio.app.scanning;

import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the following members:
 * <ul>
 * <li>{@link DocumentProgressFragment#mDocumentManager}</li>
 * <li>{@link DocumentProgressFragment#mConfig}</li>
 * </ul>
 *
 * @generated
 */
public final class DocumentProgressFragment$$InjectAdapter extends Binding<DocumentProgressFragment>
    implements Provider<DocumentProgressFragment>, MembersInjector<DocumentProgressFragment> {
  private Binding<DocumentManager> mDocumentManager;
  private Binding<IConfig> mConfig;
  private Binding<InjectingListFragment> supertype;

  public DocumentProgressFragment$$InjectAdapter() {
    super("com.tordevio.app.scanning.DocumentProgressFragment", "members/com.tordevio.app.scanning.DocumentProgressFragment", NOT_SINGLETON, DocumentProgressFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void attach(Linker linker) {
    mDocumentManager = (Binding<DocumentManager>) linker.requestBinding("com.tordevio.sdk.scanning.DocumentManager", DocumentProgressFragment.class, getClass().getClassLoader());
    mConfig = (Binding<IConfig>) linker.requestBinding("com.tordevio.sdk.util.IConfig", DocumentProgressFragment.class, getClass().getClassLoader());
    supertype = (Binding<InjectingListFragment>) linker.requestBinding("members/com.tordevio.sdk.util.inject.InjectingListFragment", DocumentProgressFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mDocumentManager);
    injectMembersBindings.add(mConfig);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public DocumentProgressFragment get() {
    DocumentProgressFragment result = new DocumentProgressFragment();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @generated
   */
  @Override
  public void injectMembers(DocumentProgressFragment object) {
    object.mDocumentManager = mDocumentManager.get();
    object.mConfig = mConfig.get();
    supertype.injectMembers(object);
  }

}
