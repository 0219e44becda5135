// Stand-in for io.fotoapparat.result.WhenDoneListener (Fotoapparat camera library, not served):
// gets a PendingResult's value on the main thread, or null when it failed.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
