// Stands in for Android Architecture Components' ViewModelStoreOwner (android.arch.lifecycle:viewmodel).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
