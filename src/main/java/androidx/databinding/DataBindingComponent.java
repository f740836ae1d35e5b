package androidx.databinding;

/**
 * The binding component interface that the data-binding compiler generates for an app. The app
 * declares no binding adapters, so it has no methods; written by hand like the bindings in
 * com.tordevio.app.databinding.
 */
public interface DataBindingComponent {
}
