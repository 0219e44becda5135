// Stand-in for io.fotoapparat.log.Logger (Fotoapparat camera library, not served): where the
// camera writes its log lines.
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
