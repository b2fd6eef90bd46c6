// Stand-in for the Paper API: a configuration in YAML, read and written through SnakeYAML, comments kept.
package org.bukkit.configuration.file;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** Comments by full path: [0] above the key, [1] after the key, [2] after a scalar value. */
    private final Map<String, List<CommentLine>[]> comments = new HashMap<>();
    private List<CommentLine> header, footer;

    public YamlConfigurationOptions options() { return options; }

    /** SafeConstructor with its node-level operations opened up. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) { super(options); }

        Object build(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        map.clear();
        comments.clear();
        header = footer = null;
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options.parseComments());
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Constructor constructor = new Constructor(loader);
        DumperOptions dumper = new DumperOptions();
        Node node;
        try {
            node = new Yaml(constructor, new Representer(dumper), dumper, loader).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (node == null) return;
        if (!(node instanceof MappingNode root)) throw new InvalidConfigurationException("Top level is not a Map.");
        header = root.getBlockComments();
        footer = root.getEndComments();
        try {
            read(root, this, constructor);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void read(MappingNode node, ConfigurationSection section, Constructor constructor) {
        constructor.flatten(node);
        for (NodeTuple t : node.getValue()) {
            String key = String.valueOf(constructor.build(t.getKeyNode()));
            Node value = t.getValueNode();
            String path = section.getCurrentPath().isEmpty() ? key : section.getCurrentPath() + '.' + key;
            comments.put(path, new List[] {t.getKeyNode().getBlockComments(), t.getKeyNode().getInLineComments(),
                    value.getInLineComments()});
            // Bukkit turns a mapping with a "==" type key into a ConfigurationSerializable object,
            // while this stub makes every mapping a section.
            if (value instanceof MappingNode m) read(m, section.createSection(key), constructor);
            else section.set(key, constructor.build(value));
        }
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        // The indent is fixed at 2, Bukkit's default; Bukkit also reads the indent and line width
        // from its options.
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setProcessComments(options.parseComments());
        Representer representer = new Representer(dumper);
        MappingNode root = write(this, representer);
        if (options.parseComments()) {
            root.setBlockComments(header);
            root.setEndComments(footer);
        }
        StringWriter out = new StringWriter();
        new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumper).serialize(root, out);
        String text = out.toString();
        return text.equals("{}\n") ? "" : text;
    }

    private MappingNode write(MemorySection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = representer.represent(e.getKey());
            Node value = e.getValue() instanceof MemorySection sub ? write(sub, representer) : representer.represent(e.getValue());
            String path = section.getCurrentPath().isEmpty() ? e.getKey() : section.getCurrentPath() + '.' + e.getKey();
            List<CommentLine>[] c = comments.get(path);
            if (c != null && options.parseComments()) {
                key.setBlockComments(c[0]);
                key.setInLineComments(c[1]);
                value.setInLineComments(c[2]);
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
