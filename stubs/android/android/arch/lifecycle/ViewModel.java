// Stands in for Android Architecture Components' ViewModel (android.arch.lifecycle:viewmodel).
package android.arch.lifecycle;

public abstract class ViewModel {
    /** Called when the owner goes away for good and the model is dropped. */
    protected void onCleared() {
    }
}
