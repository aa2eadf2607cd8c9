/*
 * Stand-in for android.databinding.DataBindingComponent, the interface the data binding compiler
 * writes into each app to hand binding adapters to the bindings. The served library 1.3.1 names
 * it but does not ship it; this app's bindings use no adapters, so it has no members.
 */
package android.databinding;

public interface DataBindingComponent {
}
