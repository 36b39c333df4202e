package IxtaTia;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs script text: the JDK's XML parser reads it into nodes, each node becomes the keyword element
 * its name calls for, and the elements run in order against one context. The output is the info
 * elements' text followed by the items the script wrote to.
 */
public class EngineCore {
    /**
     * The code of every error a script raises.
     */
    public static final int SCRIPT_ERROR = 1;
    /**
     * Set while the owner configures the engine.
     */
    boolean configuring;
    final Properties config = new Properties();
    private final MessageSink sink;
    private final SAXParser parser;
    private boolean autoStart;
    private boolean enabled;
    private int mode;
    private byte[] data;
    private byte[] altData;
    private byte[] extraData;
    private String name;

    /**
     * Messages go to the sink; the owner is the object the engine works for.
     */
    public EngineCore(MessageSink sink, Object owner) throws EngineException {
        this.sink = sink;
        try {
            this.parser = SAXParserFactory.newInstance().newSAXParser();
        } catch (ParserConfigurationException | SAXException e) {
            throw error(e.getMessage(), e);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setAltData(byte[] altData) {
        this.altData = altData;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String evaluate(String script) throws EngineException {
        Vector<ScriptNode> nodes = new Vector<>();
        try {
            // The script may hold several keywords side by side, so it is read inside one root.
            this.parser.parse(new InputSource(new StringReader("<script>" + script + "</script>")), new NodeReader(nodes));
        } catch (SAXException | IOException e) {
            report(e.getMessage());
            throw error(e.getMessage(), e);
        }
        ScriptContext context = new ScriptContext(this);
        Vector<ScriptElement> elements = new Vector<>();
        try {
            for (ScriptNode node : nodes) {
                context.setLocation(node.location);
                elements.add(build(node));
            }
        } catch (ElementException e) {
            context.onError(null, e);
            throw error(context.describe(e), e);
        }
        try {
            for (ScriptElement element : elements) {
                element.execute(context);
            }
        } catch (SchemaException e) {
            // the element has reported it through the context
            throw error(context.describe(e), e);
        }
        for (Item item : context.outputs) {
            OutputElement element = new OutputElement("item", ScriptSettings.from(this.config));
            element.write(item.toString());
            context.output.append(element);
        }
        return context.output.toString();
    }

    private static ScriptElement build(ScriptNode node) throws ElementException {
        KeywordValidator.validate(node.getName());
        if (InfoElement.TAG_NAMES.resolve(node) != null) {
            return new InfoElement(node);
        }
        if (MapElement.TAG_NAMES.resolve(node) != null) {
            return new MapElement(node);
        }
        return new SetElement(node);
    }

    void report(String message) {
        this.sink.onMessage(SCRIPT_ERROR, message);
    }

    private static EngineException error(String message, Exception cause) {
        EngineException error = new EngineException(SCRIPT_ERROR, message);
        error.initCause(cause);
        return error;
    }

    /**
     * Collects the script's top-level nodes; markup nested in a node is written back into its body.
     */
    private class NodeReader extends DefaultHandler {
        private final Vector<ScriptNode> nodes;
        /**
         * The nodes open at this point of the text, the wrapping root first.
         */
        private final Vector<ScriptNode> open = new Vector<>();
        private Locator locator;

        NodeReader(Vector<ScriptNode> nodes) {
            this.nodes = nodes;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            ScriptNode node = new ScriptNode(qName, attributes, EngineCore.this, this.locator.getLineNumber());
            if (this.open.size() == 1) {
                this.nodes.add(node);
            }
            this.open.add(node);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            ScriptNode node = this.open.remove(this.open.size() - 1);
            if (!this.open.isEmpty()) {
                this.open.lastElement().body.append(node);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            this.open.lastElement().body.append(StringUtils.escape(new String(ch, start, length)));
        }
    }
}
