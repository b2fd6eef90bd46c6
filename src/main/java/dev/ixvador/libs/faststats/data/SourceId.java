package dev.ixvador.libs.faststats.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NonNls;

/**
 * Annotation used to mark string literals that must conform to FastStats source id naming rules.
 * <p>
 * FastStats source ids allow lowercase English letters, digits, and underscores.
 *
 * <p><b>Usage on Developer API</b></p>
 *
 * <p>If your method/field only accepts FastStats source ids, annotate the parameter with this annotation:</p>
 * <pre>{@code
 * void setSourceId(@SourceId String value);
 * }</pre>
 *
 * <p><b>Usage in your plugin</b></p>
 *
 * <p>When using IntelliJ IDEA and in your class path, you will see warnings if you set {@code @SourceId} to an
 * invalid string:</p>
 * <pre>{@code
 * void setSourceId(@SourceId String value);
 * void setSourceId("tEsT123"); // WARNING expected to match regular expression "^[a-z0-9_]+$"
 * void setSourceId("a.Test-ResourceId");
 * }</pre>
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
@NonNls
@Pattern(SourceId.PATTERN)
public @interface SourceId {
  /**
   * Regular expression that matches a valid FastStats source id.
   */
  String PATTERN = "^[a-z0-9_]+$";
}
