/*
 * Adapts one Printer callback to the LoggerFactory API: getLogger builds a new PlatformLogger per
 * call that keeps the class name as its caller and hands every print to the factory's single
 * printer. Because the logger is an inner class, factory() returns the enclosing factory instance.
 */
package dev.ixvador.libs.faststats.internal;

import org.jspecify.annotations.Nullable;

public final class PlatformLoggerFactory extends LoggerFactory {
  private final Printer printer;

  @Override
  public Logger getLogger(Class<?> clazz) {
    return new PlatformLogger(clazz.getName());
  }

  public PlatformLoggerFactory(Printer printer) {
    this.printer = printer;
  }

  @FunctionalInterface
  public interface Printer {
    void print(Logger.LogLevel level, @Nullable Throwable throwable, String message);
  }

  final class PlatformLogger implements Logger {
    private final String caller;

    private PlatformLogger(String caller) {
      this.caller = caller;
    }

    @Override
    public String caller() {
      return caller;
    }

    @Override
    public LoggerFactory factory() {
      return PlatformLoggerFactory.this;
    }

    @Override
    public void print(Logger.LogLevel level, @Nullable Throwable throwable, String message) {
      // Only level, throwable and message reach the printer, so output from different callers
      // cannot be told apart here.
      PlatformLoggerFactory.this.printer.print(level, throwable, message);
    }
  }
}
