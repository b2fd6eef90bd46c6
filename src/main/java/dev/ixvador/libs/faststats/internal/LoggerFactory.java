package dev.ixvador.libs.faststats.internal;

/** Makes the library's loggers; a platform extends it to print through its own logging. */
public abstract class LoggerFactory {

    public abstract Logger getLogger(Class<?> clazz);
}
