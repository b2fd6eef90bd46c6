/*
 * Reads and writes YAML through SnakeYAML while keeping comments, converting between SnakeYAML's
 * node tree and SnakeYamlNode sections. Reading composes the raw node tree, then fill walks each
 * mapping: it constructs scalar and list values, recurses into nested maps and records the block
 * and inline comments of each entry. Writing runs the reverse in toNode and serializes the result.
 * Parse and I/O failures in the load methods are logged and give an empty section instead of an
 * exception. Every read and write builds fresh Yaml and option objects, so no parser state is
 * shared between calls.
 */
package dev.ixvador.config;

import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** {@link YamlFiles} backed by SnakeYAML. */
public final class SnakeYamlFiles implements YamlFiles {

    /**
     * Used only to report load failures.
     */
    private final Logger logger;

    public SnakeYamlFiles(Logger logger) {
        this.logger = logger;
    }

    // Keeps comments and block formatting, without wrapping long lines
    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        // Lets the serializer emit the block, inline and end comments that toNode sets on nodes.
        options.setProcessComments(true);
        options.setIndent(2);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Maximum width with line splitting off keeps each long value on a single line instead of
        // folding it.
        options.setWidth(Integer.MAX_VALUE);
        options.setSplitLines(false);
        return options;
    }

    // Keeps comments and lifts the alias and size limits when reading
    private static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        return options;
    }

    /**
     * A {@link SafeConstructor} exposing its protected object construction and the flattening of
     * <code>&lt;&lt;</code> merge keys.
     */
    private static final class Constructor extends SafeConstructor {
        /**
         * Uses the same loader options as reading; a new instance is made for each read and write.
         */
        Constructor() { super(loaderOptions()); }
        /**
         * constructObject turns a composed node into plain Java values; fill uses it for keys and
         * for values that aren't maps.
         */
        Object construct(Node node) { return constructObject(node); }
        /**
         * flattenMapping resolves merge keys in place, so merged entries appear as ordinary
         * tuples.
         */
        void flatten(MappingNode node) { flattenMapping(node); }
    }

    @Override
    public ConfigNode load(File file) {
        // A missing file fails to open and quietly gives an empty section; an existing file that
        // can't be read or parsed is also logged as severe.
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return read(reader);
        } catch (IOException | RuntimeException e) {
            if (file.exists()) logger.log(Level.SEVERE, "Cannot load " + file, e);
            return create();
        }
    }

    // Reads from a stream; errors are logged and give an empty node
    @Override
    public ConfigNode load(Reader reader) {
        try {
            return read(reader);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load configuration from stream", e);
            return create();
        }
    }

    // Parses the YAML into nested nodes, keeping their comments
    private ConfigNode read(Reader reader) {
        Constructor constructor = new Constructor();
        DumperOptions dumper = dumperOptions();
        // compose, rather than load, keeps the node tree with its comments; values are constructed
        // node by node afterwards.
        Yaml yaml = new Yaml(constructor, new Representer(dumper), dumper, loaderOptions());
        Node root = yaml.compose(reader);
        SnakeYamlNode section = new SnakeYamlNode();
        // An empty document gives an empty section.
        if (root == null) return section;
        if (root instanceof MappingNode mapping) {
            fill(section, mapping, constructor);
            return section;
        }
        // A scalar or list at the top level is rejected; both load methods catch this and return
        // an empty section.
        throw new IllegalArgumentException("Top level is not a Map.");
    }

    /**
     * Recursively transforms a composed YAML map into the configuration structure, each key along
     * with its comments and its constructed value.
     */
    private static void fill(SnakeYamlNode section, MappingNode mapping, Constructor constructor) {
        // Merge keys must be flattened before the loop, or they would appear as literal keys.
        constructor.flatten(mapping);
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            // Keys are constructed and then turned into strings, so a numeric key 1 becomes "1".
            String key = String.valueOf(constructor.construct(keyNode));

            Object value;
            // Only nested maps become sections; lists and scalars are stored as constructed Java
            // values.
            if (valueNode instanceof MappingNode child) {
                SnakeYamlNode sub = new SnakeYamlNode();
                fill(sub, child, constructor);
                value = sub;
            } else {
                value = constructor.construct(valueNode);
            }

            // Three comment sets are kept for each entry: block comments above the key, inline
            // comments after the key and inline comments after the value.
            SnakeYamlNode.Entry entry = section.put(key, value);
            entry.block = keyNode.getBlockComments();
            entry.keyInline = keyNode.getInLineComments();
            entry.valueInline = valueNode.getInLineComments();
        }
        // Comments after the last entry are kept on the section itself.
        section.endComments = mapping.getEndComments();
    }

    // An empty node
    @Override
    public ConfigNode create() {
        return new SnakeYamlNode();
    }

    @Override
    public void save(ConfigNode node, File file) throws IOException {
        // The absolute file is used because a bare file name has no parent; missing parent folders
        // are created before writing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            write(node, writer);
        }
    }

    @Override
    public String saveToString(ConfigNode node) {
        StringWriter writer = new StringWriter();
        write(node, writer);
        return writer.toString();
    }

    private static void write(ConfigNode node, Writer writer) {
        DumperOptions dumper = dumperOptions();
        Representer representer = new Representer(dumper);
        Yaml yaml = new Yaml(new Constructor(), representer, dumper, loaderOptions());
        // The cast requires a node made by this class; any other ConfigNode throws
        // ClassCastException.
        MappingNode root = toNode((SnakeYamlNode) node, representer);
        // An empty node without end comments writes nothing
        if (root.getValue().isEmpty() && root.getEndComments() == null) return;
        yaml.serialize(root, writer);
    }

    /**
     * Representing a configuration as a YAML data structure.
     */
    private static MappingNode toNode(SnakeYamlNode section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, SnakeYamlNode.Entry> e : section.entries().entrySet()) {
            SnakeYamlNode.Entry entry = e.getValue();

            // Every key is written as a plain string scalar, whatever type it was read as.
            ScalarNode node = new ScalarNode(Tag.STR, e.getKey(), null, null,
                    DumperOptions.ScalarStyle.PLAIN);
            // Sections recurse; other values go through the standard representer, which picks a
            // scalar, sequence or map node.
            Node valueNode = entry.value instanceof SnakeYamlNode child
                    ? toNode(child, representer) : representer.represent(entry.value);

            node.setBlockComments(entry.block);
            node.setInLineComments(entry.keyInline);
            valueNode.setInLineComments(entry.valueInline);
            tuples.add(new NodeTuple(node, valueNode));
        }
        MappingNode mapping = new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
        // End comments are copied into a new list, so the written node doesn't share the section's
        // list.
        mapping.setEndComments(
                section.endComments == null ? null : new ArrayList<>(section.endComments));
        return mapping;
    }
}
