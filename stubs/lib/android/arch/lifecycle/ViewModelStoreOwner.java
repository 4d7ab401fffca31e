// Stand-in for the part of android.arch.lifecycle (viewmodel, livedata) that support library 28.0.0 calls and no
// registry serves here: only the members its classes use (javap on the unpacked aars lists them).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
