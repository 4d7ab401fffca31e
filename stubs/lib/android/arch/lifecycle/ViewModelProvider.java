// Stand-in for the part of android.arch.lifecycle (viewmodel, livedata) that support library 28.0.0 calls and no
// registry serves here: only the members its classes use (javap on the unpacked aars lists them).
package android.arch.lifecycle;

public class ViewModelProvider {

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Local classes pass here; the real provider throws.
        String key = "android.arch.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName();
        ViewModel vm = store.get(key);
        if (modelClass.isInstance(vm)) {
            return (T) vm;
        }
        T created = factory.create(modelClass);
        store.put(key, created);
        return created;
    }
}
