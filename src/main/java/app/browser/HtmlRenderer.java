/*
 * Turns a token stream from tokenizer into page nodes through pageWriter, with CSS from styleMap
 * applied along the way. parse loops over tokens and sends each start tag to a handler. An element
 * with content is handled through advance, which calls parse again, so the page's nesting becomes
 * Java recursion that shares this object's fields. Style handlers save the style fields, fill
 * styleSlots through openElement, emit nodes, parse the content, then restore the fields and pop
 * the selector stacks. Text waits in textBuffer until the next tag or the document end, and
 * emitText then routes it by the title, style, script, option and textarea flags. Images,
 * stylesheets and comment requests are queued on loader, and the stylesheet and comment requests
 * block on this object's monitor until notified.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * One instance renders one document. Its fields act as the current style and mode for whichever
 * element is being parsed, so every handler that changes them must restore them after its content.
 */
public final class HtmlRenderer {
    /**
     * Public and never set by the constructor, so the caller must assign it before parse runs.
     * parse reads it for token types, tag names and attributes, and dispose closes it.
     */
    public HtmlTokenizer tokenizer = null;
    private BrowserContext browser = null;
    /**
     * The parse loop stops as soon as this is set and not running. Handlers queue fetch requests
     * on it and pass this renderer along, and handleMeta reads documentUrl from it as the fallback
     * refresh target.
     */
    public CacheFetcher loader = null;
    /**
     * Lowest number seen so far in the text of a numeric link. Anchors with a smaller or equal
     * number below 99 replace it. For links reading "3" and then "2" it goes 999, then 3, then 2,
     * and a later "5" is ignored.
     */
    private int minLevel = 999;
    /**
     * Non-null only while inside an <a> that has an href. It then holds pageWriter.lastLink().
     * While it is set, emitText copies text into linkText and handleImage does not wrap images in
     * a separate link.
     */
    private byte[] pendingData = null;
    /**
     * Set once the end-of-document token is seen. It ends the loop in every nested parse frame and
     * stops each start-tag case from expecting an end tag that will not come.
     */
    private boolean done = false;
    /**
     * Starts true and is set again by every <select>. The </select> branch of closeTag ends the
     * select on the page only while this is true, and then clears it.
     */
    private boolean selectOpen = true;
    private boolean multiple = false;
    /**
     * Triples of option text, value bytes and selected flag, gathered in closeTag for the current
     * select. It is dropped when the select ends.
     */
    private Vector options = null;
    private boolean inOption = false;
    /**
     * Text and state of the open <option>. They are filled by the start tag and by emitText, and
     * consumed and cleared by closeTag.
     */
    private String optionText = null;
    private String optionValue = null;
    private boolean optionSelected = false;
    /**
     * Text seen inside the current link. After the anchor's content, handleInlineTag tests it for
     * a number and then empties it.
     */
    private StringBuffer linkText = new StringBuffer();
    /**
     * Package-private. handleImage uses it, falling back to pageWriter.parsedUrl, as the URL into
     * which a relative <base href> is spliced.
     */
    String baseUrl;
    /**
     * Zero outside any form. A <form> sets it from pageWriter.addLink, every form control passes
     * it to pageWriter, and </form> puts it back to zero.
     */
    private int formId = 0;
    private boolean inTextarea = false;
    private String textareaText = null;
    private String textareaName = null;
    private boolean inTitle = false;
    private boolean inStyle = false;
    /**
     * True between <script> and </script>. While it is set, start tags other than script are only
     * stepped over, and their text is not displayed.
     */
    private boolean skipContent = false;
    private boolean inList = false;
    private boolean orderedList = false;
    /**
     * Number of the next item in an ordered list. handleOl sets it to 1 and each closed <li> in an
     * ordered list adds one.
     */
    private int itemNumber = 1;
    /**
     * Set by <li> and cleared by the first text emitted after it, so only that text gets the
     * number or bullet.
     */
    private boolean markerPending = false;
    private boolean inTable = false;
    /**
     * Value of the last <base href>, or "" when that value was empty. handleImage uses it to
     * resolve image sources.
     */
    private String baseHref = "";
    /**
     * Created on the first refresh <meta>. Each entry joins the http-equiv value, "|", the delay,
     * ";" and the target URL.
     */
    public Vector refreshUrls = null;
    /**
     * Receives type and value from <ucf> tags. handleInputField skips the call while this is null.
     */
    public InputHandler inputHandler = null;
    /**
     * Shared rule table that stylesheets add to and selectors read from. It stays null until
     * loadStyleSheet first runs, and is then created with capacity 60.
     */
    private Hashtable styleMap = null;
    /**
     * Inherited style state. For alignment, fontFamily, indent, color, strikeout and
     * backgroundColor, -1 means the value is not set. fontSize starts at the size of the page font
     * and bold starts at 0.
     */
    private int alignment = -1;
    private int fontFamily = -1;
    private int indent = -1;
    private int color = -1;
    private int fontSize = 0;
    private int bold = 0;
    /**
     * These three stacks run in parallel, with one entry per styled element whose content is open.
     * They hold the tag, "#id" and ".class" arrays, or null, and CssParser.collectRules reads them
     * as ancestors.
     */
    private Stack tagStack = new Stack();
    private Stack idStack = new Stack();
    private Stack classStack = new Stack();
    private int strikeout = -1;
    private int backgroundColor = -1;
    /**
     * Counts UCAD comments that passed the prefix check. handleComment compares it with
     * SyncManager.maxAdCount before incrementing it.
     */
    private byte adCount = 0;
    /**
     * Shared by every parse frame. Each frame clears it on entry, which is safe because a start
     * tag flushes it before recursing.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Computed style of the element being opened. openElement clears and refills it from styleMap
     * and inline CSS, and the style helpers read single indexes, such as 0 for the background
     * image URL and 28 for strikeout.
     */
    private Object[] styleSlots = new Object[36]; // CSS 样式槽
    public PageBuilder pageWriter = null;

    /**
     * The initial fontSize comes from the font of the pageWriter argument, read before the field
     * is assigned. tokenizer is left null and must be set before parse.
     */
    public HtmlRenderer(BrowserContext browser, CacheFetcher loader, PageBuilder pageWriter) {
        this.browser = browser;
        this.loader = loader;
        fontSize = StringUtil.getFont(pageWriter.font).getSize();
        this.pageWriter = pageWriter;
    }

    /**
     * Moves past the current start tag. If isEmptyTag() reports true, only the token is stepped.
     * Otherwise the element's content is parsed by a nested parse() call, which returns at the
     * next end tag or at the end of the document. Nesting in the page therefore becomes recursion
     * here, one Java frame per open element.
     */
    private void advance() {
        if (tokenizer.isEmptyTag()) {
            tokenizer.next();
            return;
        }
        tokenizer.next();
        parse();
    }

    /**
     * Consumes tokens until the end tag that closes the current level or the end of the document.
     * It leaves that end tag in place, and the start-tag case of the calling frame expects and
     * consumes it.
     */
    final void parse() {
        int levelEnded = 0;
        StringBuffer buffer;
        (buffer = textBuffer).setLength(0);
        do {
            try {
                // Returns without flushing pending text, so a stopped loader cuts rendering off at
                // the current token.
                if (loader != null && !loader.isRunning()) {
                    return;
                }
                int type;
                switch (type = tokenizer.tokenType()) {
                    case 1: // 文档结束
                        // Text that ends the document has no tag after it to flush it.
                        if (buffer != null && buffer.length() > 0) {
                            emitText(buffer.toString());
                            buffer.setLength(0);
                        }
                        levelEnded = 1;
                        done = true;
                        break;
                    case 2: { // 开始标签
                        if (buffer != null && buffer.length() > 0) {
                            emitText(buffer.toString());
                            buffer.setLength(0);
                        }
                        String tag = tokenizer.tagName().toLowerCase();
                        // A value of 1 means the handler has already parsed the element's content
                        // through advance. With 0, the generic advance and closeTag below do that.
                        int handled = 0;
                        // While a script is open, only another script tag reaches the switch.
                        // Every other tag falls through to advance and closeTag, and closeTag
                        // ignores it.
                        if (!skipContent || "script".equals(tag)) {
                            switch (StringUtil.tagCode(tag)) {
                                case -1364013995: // "center"
                                    handleBlockTag(tag);
                                    handled = 1;
                                    break;
                                case -1178781136: // "italic"
                                case 105: // "i"
                                case 3240: // "em"
                                    handleInlineTag(tag);
                                    handled = 1;
                                    break;
                                case -1010136971: { // "option"
                                    // A missing value attribute leaves "". Any selected attribute
                                    // marks the option, whatever its value.
                                    String value = "";
                                    inOption = true;
                                    boolean selected = false;
                                    int count = tokenizer.attrCount();
                                    for (int n = 0; n < count; n++) {
                                        String key = tokenizer.attrName(n);
                                        String val = tokenizer.attrValue(n);
                                        if ("value".equals(key)) {
                                            value = val;
                                        } else if ("selected".equals(key)) {
                                            selected = true;
                                        }
                                    }
                                    optionValue = value;
                                    optionSelected = selected;
                                    break;
                                }
                                case -1003243718: // "textarea"
                                    handleTextarea();
                                    break;
                                case -907685685: // "script"
                                    skipContent = true;
                                    break;
                                case -906021636: { // "select"
                                    int count = tokenizer.attrCount();
                                    selectOpen = true;
                                    String name = "";
                                    boolean isMultiple = false;
                                    String[] classes = null;
                                    for (int n = 0; n < count; n++) {
                                        String key = tokenizer.attrName(n);
                                        if ("name".equals(key)) {
                                            name = tokenizer.attrValue(n);
                                        } else if ("multiple".equals(key)) {
                                            // A bare multiple attribute, with a null value, counts
                                            // as true. Otherwise only "true" or "multiple", in any
                                            // case, enable multi-select, so multiple="no" disables
                                            // it.
                                            String val;
                                            if ((val = tokenizer.attrValue(n)) != null) {
                                                String lower = val.toLowerCase();
                                                isMultiple = "true".equals(lower) || "multiple".equals(lower);
                                            } else {
                                                isMultiple = true;
                                            }
                                        } else {
                                            String val;
                                            if ("class".equals(key) && StringUtil.isNotEmpty(val = tokenizer.attrValue(n))) {
                                                if (val.indexOf(' ') == -1) {
                                                    classes = new String[]{val};
                                                } else {
                                                    classes = StringUtil.split(val, " ");
                                                }
                                            }
                                        }
                                    }
                                    String selectName = "";
                                    if (name != null) {
                                        selectName = name;
                                    }
                                    multiple = isMultiple;
                                    // The select's CSS may change fontSize and bold through
                                    // applyStyleState. They are saved here and restored after
                                    // beginSelect so the styling stays on the control and does not
                                    // leak into following text.
                                    int savedFontSize = fontSize;
                                    int savedBold = bold;
                                    // Only openElement runs, with no pushState, so the select does
                                    // not become an ancestor in selector matching for its options.
                                    openElement("select", classes, null, null);
                                    applyStyleState();
                                    pageWriter.setAttribute(1, StringUtil.packPair(bold, fontSize));
                                    pageWriter.beginSelect(formId, selectName, StringUtil.packPair(bold, fontSize), multiple);
                                    fontSize = savedFontSize;
                                    bold = savedBold;
                                    break;
                                }
                                case -891980137: // "strong"
                                    handleInlineTag("strong");
                                    handled = 1;
                                    break;
                                case 97: { // "a"
                                    String href = "";
                                    String name = null;
                                    String id = null;
                                    String confirm = null;
                                    int count = tokenizer.attrCount();
                                    for (int n = 0; n < count; n++) {
                                        String key = tokenizer.attrName(n);
                                        if ("href".equals(key)) {
                                            href = UrlUtil.resolve(pageWriter.parsedUrl, pageWriter.baseUrl,
                                                    tokenizer.attrValue(n));
                                        } else if ("name".equals(key)) {
                                            name = tokenizer.attrValue(n);
                                        } else if ("id".equals(key)) {
                                            id = tokenizer.attrValue(n);
                                        } else if ("confirm".equals(key)) {
                                            confirm = tokenizer.attrValue(n);
                                        }
                                    }
                                    // Both id and name are registered as anchor targets, including
                                    // when either is null. The link node opens only for a
                                    // non-empty resolved href.
                                    pageWriter.addAnchor(id);
                                    pageWriter.addAnchor(name);
                                    if (StringUtil.isNotEmpty(href)) {
                                        pageWriter.beginLink(href, confirm);
                                        // Records the new link so that handleInlineTag can examine
                                        // its text after the anchor's content is parsed.
                                        pendingData = pageWriter.lastLink();
                                    }
                                    handleInlineTag("a");
                                    handled = 1;
                                    break;
                                }
                                case 98: // "b"
                                    handleInlineTag("b");
                                    handled = 1;
                                    break;
                                case 112: // "p"
                                    handleBlockTag("p");
                                    handled = 1;
                                    break;
                                case 117: // "u"
                                    handleInlineTag(tag);
                                    handled = 1;
                                    break;
                                case 3152: // "br"
                                    pageWriter.newLine();
                                    break;
                                case 3273: // "h1"
                                case 3274: // "h2"
                                case 3275: // "h3"
                                case 3276: // "h4"
                                case 3277: // "h5"
                                case 3278: // "h6"
                                    handleBlockTag(tag);
                                    handled = 1;
                                    break;
                                case 3338: // "hr"
                                    applyIds();
                                    break;
                                case 3453: // "li"
                                    markerPending = true;
                                    break;
                                case 3549: // "ol"
                                    handleOl();
                                    break;
                                case 110115790: // "table"
                                    // There is no break here, so <table> also goes through
                                    // handleBlockTag, which opens a table node instead of a cell
                                    // or row.
                                    inTable = true;
                                    // 继续按表格行/单元格处理
                                case 3696: // "td"
                                case 3700: // "th"
                                case 3710: // "tr"
                                    handleBlockTag(tag);
                                    handled = 1;
                                    break;
                                case 3735: // "ul"
                                    // <ul> turns off numbering but leaves itemNumber unchanged.
                                    inList = true;
                                    orderedList = false;
                                    pageWriter.newLine();
                                    break;
                                case 97536: // "big"
                                    handleInlineTag("big");
                                    handled = 1;
                                    break;
                                case 99339: // "del"
                                    handleInlineTag("del");
                                    handled = 1;
                                    break;
                                case 99473: // "div"
                                    handleBlockTag("div");
                                    handled = 1;
                                    break;
                                case 104387: // "img"
                                    handleImage();
                                    break;
                                case 115608: // "ucf"
                                    handleInputField();
                                    break;
                                case 3016401: // "base"
                                    handleBase();
                                    break;
                                case 3029410: // "body"
                                    handleBlockTag("body");
                                    handled = 1;
                                    break;
                                case 3148879: // "font"
                                    handleInlineTag("font");
                                    handled = 1;
                                    break;
                                case 3148996: { // "form"
                                    String action = "";
                                    String charset = "";
                                    // method stays 0 unless a method attribute says otherwise. Any
                                    // value other than a case-insensitive "get" becomes 1. For
                                    // enctype, the urlencoded type gives 0, multipart gives 1, any
                                    // other value gives -1, and a missing attribute keeps 0.
                                    int method = 0;
                                    int encType = 0;
                                    String confirm = null;
                                    int count = tokenizer.attrCount();
                                    for (int n = 0; n < count; n++) {
                                        String key = tokenizer.attrName(n);
                                        if ("action".equals(key)) {
                                            action = UrlUtil.resolve(pageWriter.parsedUrl, pageWriter.baseUrl,
                                                    tokenizer.attrValue(n));
                                        } else if ("method".equals(key)) {
                                            method = "get".equalsIgnoreCase(tokenizer.attrValue(n)) ? 0 : 1;
                                        } else if ("charset".equals(key)) {
                                            charset = tokenizer.attrValue(n);
                                        } else if ("enctype".equals(key)) {
                                            String enc = tokenizer.attrValue(n);
                                            encType = "application/x-www-form-urlencoded".equals(enc) ? 0
                                                    : "multipart/form-data".equals(enc) ? 1 : -1;
                                        } else if ("confirm".equals(key)) {
                                            confirm = tokenizer.attrValue(n);
                                        }
                                    }
                                    // Opens the block node that closeTag("form") closes with
                                    // pageWriter.closeNode. formId comes from the link record that
                                    // addLink creates for the action.
                                    pageWriter.beginBlock();
                                    formId = pageWriter.addLink(StringUtil.toBytes(action), (byte) method, (byte) encType, StringUtil.toBytes(charset), StringUtil.toBytes(confirm));
                                    break;
                                }
                                case 3321850: // "link"
                                    handleLink();
                                    break;
                                case 3347973: // "meta"
                                    handleMeta();
                                    break;
                                case 3536714: // "span"
                                    handleInlineTag("span");
                                    handled = 1;
                                    break;
                                case 96620249: // "embed"
                                    handleEmbed();
                                    break;
                                case 100358090: // "input"
                                    handleFormInput();
                                    break;
                                case 109548807: // "small"
                                    handleInlineTag("small");
                                    handled = 1;
                                    break;
                                case 109780401: // "style"
                                    inStyle = true;
                                    break;
                                case 110371416: // "title"
                                    inTitle = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Tags with no content handler, such as br, img, input, option and script,
                        // step over their content here and then run their closing logic in
                        // closeTag.
                        if (handled == 0) {
                            advance();
                            closeTag(tag);
                        }
                        // Each element consumes its own end tag here. After the document end there
                        // is no token left, so the step is skipped.
                        if (!done) {
                            tokenizer.expect(3);
                            tokenizer.next();
                        }
                        break;
                    }
                    // The end tag is not consumed here. Leaving the loop hands it back to the
                    // start-tag case one frame up.
                    case 3: // 结束标签
                        if (buffer != null && buffer.length() > 0) {
                            emitText(buffer.toString());
                            buffer.setLength(0);
                        }
                        levelEnded = 1;
                        break;
                    // Tokens of this type are stepped over and add nothing.
                    case 998:
                        tokenizer.next();
                        break;
                    default: {
                        String text;
                        if ((text = tokenizer.getText()) != null && text.length() > 0) {
                            // Only type 4 text, and type 6 text with a tag name, is gathered for
                            // display. Type 9 text goes to handleComment, and other types
                            // are dropped.
                            if (type != 4 && (type != 6 || tokenizer.tagName() == null)) {
                                if (type == 9) {
                                    handleComment(text);
                                }
                            } else {
                                if (buffer == null) {
                                    buffer = new StringBuffer();
                                }
                                buffer.append(text);
                            }
                        }
                        tokenizer.next();
                        break;
                    }
                }
            } catch (OutOfMemoryError e) {
                if (browser != null) {
                    browser.onMemoryLow();
                }
            }
        } while (levelEnded == 0 && !done);
    }

    /**
     * Text is routed by flag priority: style text goes to the stylesheet parser, then title text,
     * then script content is dropped. Option and textarea text is stored rather than displayed,
     * and only the remainder reaches the page.
     */
    private void emitText(String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }
        if (inStyle) {
            loadStyleSheet(text);
            return;
        }
        if (inTitle) {
            pageWriter.setTitleString(text);
            return;
        }
        if (!skipContent) {
            if (inOption) {
                // Each flush replaces the earlier one, so option text split by tags keeps only its
                // last piece.
                optionText = text;
                return;
            }
            if (inTextarea) {
                textareaText = text;
                return;
            }
            // Only the first text of each list item gets a marker, because <li> sets
            // markerPending and it is cleared here. In an ordered list, the third item's text
            // "Apple" becomes "3.Apple". In an unordered list it gets a leading bullet.
            if (inList && markerPending) {
                text = orderedList
                        ? itemNumber + "." + text
                        : "\u25cf" + text; // 黑圆点
                markerPending = false;
            }
            if (pendingData != null) {
                linkText.append(text);
            }
            // The text attributes are set again before every chunk. Font and weight are packed
            // into one value, while strikeout, color and background are set only when they are not
            // -1.
            pageWriter.setAttribute(1, StringUtil.packPair(bold, fontSize));
            if (strikeout != -1) {
                pageWriter.setAttribute(0, 3);
            }
            if (color != -1) {
                pageWriter.setAttribute(2, color);
            }
            if (backgroundColor != -1) {
                pageWriter.setAttribute(3, backgroundColor);
            }
            pageWriter.appendChars(text.toCharArray());
        }
    }

    /**
     * Runs after the content of elements that parse did not hand to a handler. While a script is
     * open, only the script's own end does anything.
     */
    private void closeTag(String tag) {
        if (skipContent && !"script".equals(tag)) {
            return;
        }
        switch (StringUtil.tagCode(tag)) {
            case -1010136971: { // "option"
                if (options == null) {
                    options = new Vector();
                }
                // The option is kept locally and also added to the page select under the current
                // formId. The fields are then cleared for the next option.
                options.addElement(new Object[]{optionText,
                        StringUtil.toBytes(optionValue),
                        new Boolean(optionSelected)});
                pageWriter.addOption(formId,
                        StringUtil.toBytes(optionText),
                        StringUtil.toBytes(optionValue),
                        null, optionSelected);
                inOption = false;
                optionValue = null;
                optionText = null;
                return;
            }
            case -1003243718: { // "textarea"
                // The textarea field is created at the end tag because only then is its text,
                // collected by emitText, known.
                pageWriter.addField(formId,
                        textareaName, null,
                        textareaText, StringUtil.packPair(bold, fontSize), 3,
                        1024, -1, 2, 1, false);
                inTextarea = false;
                textareaText = null;
                textareaName = null;
                return;
            }
            case -907685685: // "script"
                skipContent = false;
                return;
            case -906021636: { // "select"
                if (selectOpen) {
                    selectOpen = false;
                    options = null;
                    pageWriter.endSelect(formId);
                }
                return;
            }
            case 97: // "a"
            case 112: // "p"
            case 3273: // "h1"
            case 3274: // "h2"
            case 3275: // "h3"
            case 3276: // "h4"
            case 3277: // "h5"
            case 3278: // "h6"
                return;
            case 3453: { // "li"
                // Numbering advances only in ordered lists. Every closed item starts a new line.
                if (orderedList) {
                    itemNumber++;
                }
                pageWriter.newLine();
                return;
            }
            case 3549: // "ol"
                // Clearing inList stops markers. itemNumber is left as it is until the next <ol>
                // resets it in handleOl.
                inList = false;
                break;
            case 3735: // "ul"
                inList = false;
                return;
            case 3148879: // "font"
                return;
            case 3148996: { // "form"
                formId = 0;
                pageWriter.closeNode();
                return;
            }
            case 109780401: // "style"
                inStyle = false;
                return;
            case 110371416: // "title"
                inTitle = false;
                return;
            default:
                break;
        }
    }

    // ========== ucf 标签处理 ==========
    private void handleInputField() {
        // When an attribute repeats, its last occurrence wins.
        String type = null;
        String value = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("type".equals(key)) {
                type = val;
            }
            if ("value".equals(key)) {
                value = val;
            }
        }
        // Nothing is passed to inputHandler unless a type attribute is present and a handler is
        // set (page loads pass none).
        if (type != null && inputHandler != null) {
            inputHandler.handleInput(type, value);
        }
    }

    // ========== 多行文本框处理 ==========
    private final void handleTextarea() {
        String name = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("name".equals(key)) {
                name = val;
            }
        }
        inTextarea = true;
        textareaName = name;
    }

    // ========== Meta 刷新与字符集处理 ==========
    private void handleMeta() {
        String httpEquiv = null;
        String content = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("http-equiv".equals(key)) {
                httpEquiv = val;
            } else if ("content".equals(key)) {
                content = val;
            } else if ("charset".equals(key) && val != null) {
                // <meta charset=...> is taken as the Content-Type it stands for.
                httpEquiv = "content-type";
                content = StringUtil.concat("text/html; charset=", val);
            }
        }
        if (StringUtil.isNotEmpty(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
            String refreshContent = content;
            // The http-equiv value keeps its original case for the stored entry. Only the
            // comparison above lowercases it.
            String refreshKey = httpEquiv;
            if (refreshUrls == null) {
                refreshUrls = new Vector();
            }
            try {
                String delaySeconds = null;
                String refreshUrl = null;
                String urlPrefix = "|";
                if (StringUtil.isNotEmpty(refreshContent)) {
                    int idx = 0;
                    int len = refreshContent.length();
                    // Skips leading spaces, then scans the delay up to ',', ';' or a space. For
                    // "5; url=next.html", the scan stops at ';', so the delay is "5" and the URL
                    // scan starts after the following space.
                    for (; idx != len && refreshContent.charAt(idx) == ' '; idx++);
                    for (; idx != len && refreshContent.charAt(idx) != ',' &&
                           refreshContent.charAt(idx) != ';' && refreshContent.charAt(idx) != ' '; idx++);
                    if (idx == len) {
                        delaySeconds = refreshContent.trim();
                    } else {
                        delaySeconds = refreshContent.substring(0, idx).trim();
                        idx++;
                        for (; idx != len && refreshContent.charAt(idx) == ' '; idx++);
                        int start = idx;
                        boolean startsWithUrl = refreshContent.startsWith("url", start) ||
                                refreshContent.startsWith("URL", start);
                        // After "url" or "URL", optional spaces and '=' are skipped. When no '='
                        // follows, idx goes back to start and the whole remainder is taken as the
                        // URL, so "0;urlpage.htm" gives "urlpage.htm".
                        if (startsWithUrl) {
                            idx = idx + 3;
                            for (; idx != len && refreshContent.charAt(idx) == ' '; idx++);
                            if (idx != len && refreshContent.charAt(idx) == '=') {
                                idx++;
                                for (; idx != len && refreshContent.charAt(idx) == ' '; idx++);
                            } else {
                                idx = start;
                            }
                        }
                        char quote = '\0';
                        int end = len;
                        // A leading quote is dropped, and end moves back to the last matching
                        // quote. For url='a.html' the result is a.html. When no closing quote
                        // exists, end reaches idx and is reset to len.
                        if (idx < len && (refreshContent.charAt(idx) == '"' || refreshContent.charAt(idx) == '\'')) {
                            quote = refreshContent.charAt(idx);
                            idx++;
                            while (idx < end) {
                                end--;
                                if (refreshContent.charAt(end) == quote) break;
                            }
                        }
                        if (end == idx) end = len;
                        if (idx < len) {
                            refreshUrl = refreshContent.substring(idx, end).trim();
                            refreshUrl = UrlUtil.resolve(pageWriter.parsedUrl, refreshUrl);
                        }
                    }
                }
                // A missing delay is recorded as "0", and a missing URL falls back to
                // loader.documentUrl.
                String timePart = StringUtil.isEmpty(delaySeconds) ? "0" : delaySeconds;
                String urlPart = StringUtil.isEmpty(refreshUrl) ? loader.documentUrl : refreshUrl;
                refreshUrls.addElement(StringUtil.joinParts(refreshKey, urlPrefix,
                        StringUtil.joinParts(timePart, ";", urlPart)));
            } catch (Exception e) {
                // ignore
            }
        } else if (StringUtil.isNotEmpty(httpEquiv) &&
                "content-type".equals(httpEquiv.toLowerCase()) &&
                content != null && StringUtil.isEmpty(tokenizer.charset)) {
            // parsed[1] holds the charset of the content type. Only gb2312, in any case, switches
            // the tokenizer, and the name is passed in its original case.
            String[] parsed = StringUtil.splitContentType(content);
            if (StringUtil.isEmpty(parsed[1])) {
                return;
            }
            String charsetName = parsed[1].toLowerCase();
            if ("gb2312".equals(charsetName)) {
                try {
                    tokenizer.setCharset(tokenizer.input, parsed[1]);
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }
    }

    // ========== Base 标签处理 ==========
    private void handleBase() {
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("href".equals(key)) {
                // The last href attribute wins, and an empty href clears the base.
                baseHref = (val != null && val.length() != 0) ? val : "";
            }
        }
    }

    // ========== 分隔线（hr）样式规则处理 ==========
    private void applyIds() {
        String id = null;
        String className = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("id".equals(key)) {
                id = val;
            } else if ("class".equals(key)) {
                className = val;
            }
        }
        if (id != null) {
            CssParser.addRule("#" + id, styleMap);
        }
        if (className != null) {
            CssParser.addClassRule(className, styleMap);
        }
        pageWriter.addLineNode();
    }

    /**
     * An <img> with no attributes adds nothing. Without a src that resolves to a non-empty string,
     * nothing is added either.
     */
    private void handleImage() {
        int count = tokenizer.attrCount();
        if (count <= 0) {
            return;
        }
        String src = "";
        String resolved = "";
        String alt = "";
        boolean noSelect = false;
        String id = null;
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            if ("src".equals(key)) {
                if (baseHref != null && baseHref.length() > 0) {
                    String resolvedUrl = baseUrl != null ? baseUrl : pageWriter.parsedUrl;
                    if (baseHref.indexOf("://") < 0) {
                        int endIdx;
                        if ((endIdx = resolvedUrl.lastIndexOf('/')) > 0) {
                            String prefix = resolvedUrl.substring(0, endIdx + 1);
                            String suffix = resolvedUrl.substring(endIdx + 1, resolvedUrl.length());
                            resolvedUrl = new StringBuffer().append(prefix).append(baseHref).append(suffix).toString();
                        }
                    } else {
                        resolvedUrl = baseHref;
                    }
                    src = UrlUtil.resolve(resolvedUrl, tokenizer.attrValue(i));
                    resolved = src;
                } else {
                    // Without a base, the stored address is made relative to pageWriter.baseUrl,
                    // while src stays absolute for the fetch below.
                    src = UrlUtil.resolve(pageWriter.parsedUrl, tokenizer.attrValue(i));
                    resolved = UrlUtil.relativeTo(pageWriter.baseUrl, src);
                }
            } else if ("width".equals(key)) {
                StringUtil.parseInt(tokenizer.attrValue(i));
            } else if ("height".equals(key)) {
                StringUtil.parseInt(tokenizer.attrValue(i));
            } else if ("alt".equals(key)) {
                alt = tokenizer.attrValue(i);
            } else if ("noselect".equals(key)) {
                noSelect = "true".equals(tokenizer.attrValue(i));
            } else if ("id".equals(key)) {
                id = tokenizer.attrValue(i);
            }
        }
        if (src == null || src.length() == 0) {
            return;
        }
        pageWriter.addAnchor(id);
        // With imageMode 0, BrowserContext.statusBuffer is handled, and the alt text is appended
        // when it is non-empty.
        if (ThemeStore.imageMode == 0) {
            StringUtil.appendChar(BrowserContext.statusBuffer, '\u7f2c');
            StringUtil.clearBuffer(BrowserContext.statusBuffer);
            if (StringUtil.isNotEmpty(alt)) {
                StringUtil.appendText(BrowserContext.statusBuffer, alt);
            }
        }
        int newId;
        // Images marked noselect, or already inside a link, are added plain. Any other image gets
        // its own "img" link so it can be selected on its own.
        if (noSelect) {
            newId = pageWriter.addImage(StringUtil.toBytes(resolved),
                    StringUtil.toBytes(alt), null, 0, 0, PageBuilder.IMAGE_INLINE);
        } else if (pendingData != null) {
            newId = pageWriter.addImage(StringUtil.toBytes(resolved),
                    StringUtil.toBytes(alt), null, 0, 0, PageBuilder.IMAGE_INLINE);
        } else {
            pageWriter.beginLink("img", null);
            newId = pageWriter.addImage(StringUtil.toBytes(resolved),
                    StringUtil.toBytes(alt), null, 0, 0, PageBuilder.IMAGE_INLINE);
            pageWriter.endLink();
        }
        // The fetch request pairs {1, image id} with the absolute src. It is skipped when
        // pageWriter reports a select tag, when the src uses the ext: scheme, or when there is no
        // loader.
        if (!pageWriter.isSelectTag() &&
                !src.toLowerCase().startsWith("ext:") &&
                loader != null) {
            loader.enqueue(new Object[]{new int[]{1, newId}, src}, this, true);
        }
    }

    /**
     * Closes the tokenizer and releases parse state. Several fields become null, so the renderer
     * cannot parse again after this.
     */
    public final void dispose() {
        if (tokenizer != null) {
            tokenizer.close();
        }
        baseHref = null;
        browser = null;
        textareaName = null;
        textareaText = null;
        tokenizer = null;
        inputHandler = null;
        options = null;
        optionValue = null;
        optionText = null;
        refreshUrls = null;
        baseUrl = null;
        if (textBuffer != null) {
            textBuffer.setLength(0);
        }
        textBuffer = null;
        if (linkText != null) {
            linkText.setLength(0);
        }
        linkText = null;
        if (styleMap != null) {
            styleMap.clear();
            styleMap = null;
        }
        if (idStack != null) {
            idStack.removeAllElements();
            idStack = null;
        }
        if (classStack != null) {
            classStack.removeAllElements();
            classStack = null;
        }
        if (tagStack != null) {
            tagStack.removeAllElements();
            tagStack = null;
        }
        if (styleSlots != null) {
            clearStyles();
        }
        pendingData = null;
    }

    // ========== 链接标签处理（link 外部样式） ==========
    private void handleLink() {
        String href = null;
        String rel = null;
        String type = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            if ("href".equals(key)) {
                href = UrlUtil.resolve(pageWriter.parsedUrl,
                        tokenizer.attrValue(i));
            } else if ("rel".equals(key)) {
                rel = tokenizer.attrValue(i);
            } else if ("type".equals(key)) {
                type = tokenizer.attrValue(i);
            }
        }
        if (rel == null || !"stylesheet".equals(rel.toLowerCase()) ||
                type == null || !"text/css".equals(type.toLowerCase()) ||
                !StringUtil.isNotEmpty(href)) {
            return;
        }
        try {
            // This href reads the CSS text from ThemeStore's skin_css field, turns its chars into
            // bytes and decodes them, with no network request.
            if ("ext:uc_skin_css".equals(href)) {
                String skinCss = ThemeStore.getFieldValue("skin_css");
                if (StringUtil.isNotEmpty(skinCss)) {
                    loadStyleSheet(StringUtil.decodeBytes(
                            StringUtil.toBytesFromChars(skinCss.toCharArray())));
                }
            } else {
                // Parsing pauses on this renderer's monitor until another thread calls notify on
                // it. This lets the sheet's rules reach styleMap before later elements are styled.
                // If enqueue returns false, there is no wait and the sheet is skipped. The request
                // is queued inside the lock, so the notify cannot come before the wait.
                synchronized (this) {
                    boolean ok = loader.enqueue(
                            new Object[]{new int[]{2}, href}, this, true);
                    if (ok) {
                        this.wait();
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // ========== 输入字段处理 ==========
    private void handleFormInput() {
        // Defaults are type text, maxlength 8192 and size -1. A missing id falls back to the name
        // bytes when the control is registered.
        String idVal = null;
        String nameVal = "";
        String valueVal = null;
        String typeVal = "text";
        int sizeVal = -1;
        int maxLen = 8192;
        boolean checked = false;
        boolean disabled = false;
        boolean useCamera = false;
        String acceptFile = null;
        boolean maxLenGiven = false;
        String imgSrc = "";
        int imgWidth = 0;
        int imgHeight = 0;
        String imgAlt = "";
        String[] cssClasses = null;
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            String key = tokenizer.attrName(i);
            if ("name".equals(key)) {
                nameVal = tokenizer.attrValue(i);
            } else if ("value".equals(key)) {
                valueVal = tokenizer.attrValue(i);
            } else if ("type".equals(key)) {
                typeVal = tokenizer.attrValue(i);
            } else if ("size".equals(key.toLowerCase())) {
                sizeVal = StringUtil.parseInt(tokenizer.attrValue(i));
            } else if ("maxlength".equals(key)) {
                maxLen = StringUtil.parseInt(tokenizer.attrValue(i));
                maxLenGiven = true;
            } else if ("disabled".equals(key)) {
                if ("true".equals(tokenizer.attrValue(i))) {
                    disabled = true;
                }
            } else if ("checked".equals(key)) {
                checked = true;
            } else if ("id".equals(key)) {
                idVal = tokenizer.attrValue(i);
            } else if ("src".equals(key)) {
                imgSrc = tokenizer.attrValue(i);
            } else if ("width".equals(key)) {
                imgWidth = StringUtil.parseInt(tokenizer.attrValue(i));
            } else if ("height".equals(key)) {
                imgHeight = StringUtil.parseInt(tokenizer.attrValue(i));
            } else if ("alt".equals(key)) {
                imgAlt = tokenizer.attrValue(i);
            } else if ("extend".equals(key)) {
                String val;
                if (StringUtil.isNotEmpty(val = tokenizer.attrValue(i))) {
                    useCamera = val.equals("cameraModel");
                }
            } else if ("class".equals(key)) {
                String classList;
                if (StringUtil.isNotEmpty(classList = tokenizer.attrValue(i))) {
                    if (classList.indexOf(' ') == -1) {
                        cssClasses = new String[]{classList};
                    } else {
                        cssClasses = StringUtil.split(classList, " ");
                    }
                }
            } else if ("file_type".equals(key)) {
                acceptFile = tokenizer.attrValue(i);
            }
        }
        byte[] nameBytes = StringUtil.toBytes(nameVal);
        byte[] idBytes = idVal == null ? nameBytes : StringUtil.toBytes(idVal);
        byte[] valueBytes = StringUtil.toBytes(valueVal);
        // The input's CSS may change these four fields through applyStyleState. They are restored
        // at the end so the styling stays on this control.
        int savedFontSize = fontSize;
        int savedBold = bold;
        int savedColor = color;
        int savedStrikeout = strikeout;
        openElement("input", cssClasses, null, idVal);
        applyStyleState();
        pageWriter.setAttribute(1, StringUtil.packPair(bold, fontSize));
        if ("text".equals(typeVal) || "password".equals(typeVal)) {
            int inputType = 0;
            if ("password".equals(typeVal)) {
                inputType = 3;
            }
            pageWriter.addField(formId, nameVal, idVal, valueVal,
                    StringUtil.packPair(bold, fontSize), 1, maxLen, sizeVal, 1, inputType, disabled);
        } else if (!"checkbox".equals(typeVal) && !"radio".equals(typeVal)) {
            if (!"reset".equals(typeVal) && !"submit".equals(typeVal) &&
                    !"button".equals(typeVal)) {
                if ("file".equals(typeVal)) {
                    // 0 when BrowserContext reports no extend support, 1 for extend="cameraModel",
                    // and 2 otherwise. maxlength is passed only when the attribute was given, and
                    // -1 otherwise.
                    int fileType = BrowserContext.hasExtendSupport() ? useCamera ? 1 : 2 : 0;
                    byte packed = StringUtil.packPair(bold, fontSize);
                    pageWriter.addFileInput(formId, nameVal, idVal, valueVal,
                            acceptFile, maxLenGiven ? maxLen : -1, packed, fileType, disabled);
                } else if ("hidden".equals(typeVal)) {
                    pageWriter.addField(formId, nameVal, StringUtil.decodeBytes(idBytes), valueVal);
                } else if ("image".equals(typeVal)) {
                    String resolved = UrlUtil.resolve(pageWriter.parsedUrl, imgSrc);
                    String relative = UrlUtil.relativeTo(pageWriter.baseUrl, resolved);
                    int newId = pageWriter.addImageInput(formId, nameBytes, idBytes,
                            StringUtil.toBytes(relative), StringUtil.toBytes(imgAlt),
                            imgWidth, imgHeight, disabled);
                    if (resolved != null && resolved.length() != 0) {
                        // An image input registers its image and then fetches it with the same {1,
                        // id} request that <img> uses.
                        loader.enqueue(new Object[]{new int[]{1, newId}, resolved}, this, true);
                    }
                }
            } else {
                int btnType;
                if ("reset".equals(typeVal)) {
                    btnType = 2;
                } else {
                    btnType = 1;
                }
                int width = 0;
                int height = 0;
                int textWidth = 0;
                int slotVal;
                // Button colors come from CSS slot 1 for the background and from the inherited
                // color for the text. Slots 32 and 33 give a requested box size in pixels.
                if (styleSlots[1] != null && (slotVal = styleValueAt(1)) != -1) {
                    pageWriter.setAttribute(3, slotVal);
                }
                if (color != -1) {
                    pageWriter.setAttribute(2, color);
                }
                if (styleSlots[32] != null && (slotVal = slotPixels(32)) > 0) {
                    width = slotVal;
                }
                if (styleSlots[33] != null && (slotVal = slotPixels(33)) > 0) {
                    height = slotVal;
                }
                byte packed = StringUtil.packPair(bold, fontSize);
                if (StringUtil.isEmpty(valueVal)) {
                    if (btnType == 1) {
                        textWidth = StringUtil.measureText(packed, WebClient.dialogLabels[0]);
                    } else if (btnType == 2) {
                        textWidth = StringUtil.measureText(packed, WebClient.dialogLabels[1]);
                    }
                } else {
                    textWidth = StringUtil.measureText(packed, valueVal);
                }
                int textHeight = StringUtil.heightOf(packed);
                // The CSS size is used, along with box styling, only when it holds the label in
                // both directions. Otherwise the label size is padded, so a label 40 wide and 16
                // high gives a 50 by 22 button.
                if (width >= textWidth && height >= textHeight) {
                    applyBoxStyle();
                    textWidth = width;
                    textHeight = height;
                } else {
                    textWidth += 10;
                    textHeight += 6;
                }
                // A missing value takes the default label used for the width, dialogLabels[0] for
                // submit and button and dialogLabels[1] for reset.
                if (valueVal == null) {
                    if (btnType == 1) {
                        valueVal = WebClient.dialogLabels[0];
                    } else if (btnType == 2) {
                        valueVal = WebClient.dialogLabels[1];
                    }
                }
                pageWriter.addButton(formId, textWidth, textHeight, nameVal, idVal,
                        valueVal, btnType, disabled);
            }
        } else if ("checkbox".equals(typeVal)) {
            // Checkboxes and radios are added at a fixed 18 by 18 size. Any type not listed adds
            // nothing, though the style fields are still restored.
            pageWriter.addCheckbox(formId, nameBytes, idBytes, valueBytes,
                    18, 18, checked, disabled, false, false);
        } else {
            pageWriter.addRadio(formId, nameBytes, idBytes, valueBytes,
                    18, 18, checked, disabled, false, false);
        }
        fontSize = savedFontSize;
        bold = savedBold;
        color = savedColor;
        strikeout = savedStrikeout;
    }

    /**
     * Writes form fields to out as a multipart body and returns an empty array. The first pass
     * counts file fields for progress reporting, and the second writes the parts. Both stop early
     * once the loader stops, and an IOException ends the body silently.
     */
    public static final byte[] writeMultipart(String[] names, String[] values,
                                              String charset, OutputStream out,
                                              PageBuilder builder, CacheFetcher loader) {
        try {
            int fileIdx = 0;
            int fileCount = 0;
            for (int n = 0; n < names.length && loader.isRunning(); n++) {
                String name = names[n];
                String val = values[n];
                if (StringUtil.isEmpty(name) || val == null) {
                    continue;
                }
                // A value counts as a file path when it starts with "/" and does not end with it,
                // or when it has the photo prefix. "/e/pics/a.jpg" is a file, while "/e/pics/" is
                // sent as text.
                if ((val.startsWith("/") && !val.endsWith("/")) ||
                        val.startsWith("photo://UC_Photo_")) {
                    fileCount++;
                }
            }
            for (int n = 0; n < names.length && loader.isRunning(); n++) {
                String name = names[n];
                String val = values[n];
                if (StringUtil.isEmpty(name)) {
                    continue;
                }
                if (val == null) {
                    val = "";
                }
                // A clientAction field is left out of the body.
                if ("clientAction".equals(name)) {
                    continue;
                }
                if (val != null && ((val.startsWith("/") && !val.endsWith("/")) ||
                        val.startsWith("photo://UC_Photo_"))) {
                    int index = fileIdx++;
                    if (!StringUtil.isEmpty(val)) {
                        boolean isUcPhoto = val.startsWith("photo://UC_Photo_");
                        StringBuffer header = new StringBuffer();
                        // Every part opens with "--" and this boundary literal, and the body ends
                        // with the same literal between "--" marks.
                        header.append("--").append("FlPm4LpSXsE").append("\r\n");
                        header.append("Content-Disposition: form-data; name=\"")
                                .append(name).append("\";");
                        String fileName = isUcPhoto
                                ? val.substring(8)
                                : val.substring(val.lastIndexOf('/') + 1, val.length());
                        header.append(" filename=\"").append(fileName).append("\"").append("\r\n");
                        // The extension test is case-insensitive. For example, a.JPG gets
                        // image/jpeg, and an unknown extension falls back to
                        // application/octet-stream.
                        if (val.toLowerCase().endsWith(".jpg") ||
                                val.toLowerCase().endsWith(".jpeg")) {
                            header.append("Content-Type: image/jpeg").append("\r\n");
                        } else if (val.toLowerCase().endsWith(".png")) {
                            header.append("Content-Type: image/png").append("\r\n");
                        } else if (val.toLowerCase().endsWith(".gif")) {
                            header.append("Content-Type: image/gif").append("\r\n");
                        } else if (val.toLowerCase().endsWith(".bmp")) {
                            header.append("Content-Type: image/bmp").append("\r\n");
                        } else {
                            header.append("Content-Type: application/octet-stream").append("\r\n");
                        }
                        header.append("\r\n");
                        out.write(StringUtil.encodeString(header.toString(), charset));
                        // The file bytes are streamed by FileBrowser.copyWithProgress, which
                        // receives this part's index and the total counted in the first pass.
                        FileBrowser.copyWithProgress(val, out, loader, builder,
                                index, fileCount, isUcPhoto);
                        out.write("\r\n".getBytes());
                    }
                } else {
                    // The header of a text part is encoded with the platform default charset, and
                    // only the value uses the form's charset.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    StringBuffer part = new StringBuffer();
                    part.append("--").append("FlPm4LpSXsE").append("\r\n");
                    part.append("Content-Disposition: form-data; name=\"")
                            .append(name).append("\"");
                    part.append("\r\n\r\n");
                    buf.write(part.toString().getBytes());
                    buf.write(StringUtil.encodeString(val, charset));
                    buf.write("\r\n".getBytes());
                    out.write(buf.toByteArray());
                }
            }
            out.write("--".getBytes());
            out.write("FlPm4LpSXsE".getBytes());
            out.write("--\r\n".getBytes());
        } catch (IOException e) {
            // ignore
        }
        return new byte[0];
    }

    // ========== 有序列表开始 ==========
    private void handleOl() {
        inList = true;
        orderedList = true;
        itemNumber = 1;
        pageWriter.newLine();
    }

    // ========== 块级标签处理 ==========
    private void handleBlockTag(String tag) {
        int tagCode = StringUtil.tagCode(tag);
        String[] classList = null;
        String style = null;
        String idVal = null;
        boolean isCenterTag = false;
        int tableBorder = 0;
        int attrCount = tokenizer.attrCount();
        for (int i = 0; i < attrCount; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("style".equals(key)) {
                style = val;
            } else if ("class".equals(key)) {
                if (StringUtil.isNotEmpty(val)) {
                    if (val.indexOf(' ') == -1) {
                        classList = new String[]{val};
                    } else {
                        classList = StringUtil.split(val, " ");
                    }
                }
            } else if ("id".equals(key)) {
                idVal = val;
            } else if ("align".equals(key)) {
                isCenterTag = "center".equals(val);
            } else if ("border".equals(key)) {
                // A table's border attribute frames its cells; no number gives no frame.
                tableBorder = Math.max(StringUtil.parseInt(val), 0);
            }
        }
        int savedAlignment = alignment;
        int savedFontFamily = fontFamily;
        int savedColor = color;
        int savedFontSize = fontSize;
        int savedBold = bold;
        int savedIndent = indent;
        int savedStrikeout = strikeout;
        // Either the center tag or align="center" sets alignment 4. Nested blocks inherit it,
        // because alignment is restored only after the content.
        if (isCenterTag || "center".equals(tag)) {
            alignment = 4;
        }
        // Headings set a size and bold before CSS runs, so CSS font rules applied later in
        // applyStyleState can override them.
        switch (tagCode) {
            case 3273: // h1
            case 3274: // h2
                fontSize = Font.SIZE_LARGE;
                bold = Font.STYLE_BOLD;
                break;
            case 3275: // h3
            case 3276: // h4
                fontSize = Font.SIZE_MEDIUM;
                bold = Font.STYLE_BOLD;
                break;
            case 3277: // h5
            case 3278: // h6
                fontSize = Font.SIZE_SMALL;
                bold = Font.STYLE_BOLD;
                break;
            default:
                break;
        }
        // The rules are collected before this element is pushed, so its own entry is not among the
        // ancestors it matches against.
        openElement(tag, classList, style, idVal);
        pushState(tag, idVal, classList);
        int slotVal;
        // A background value in slot 35 sets attribute 26 and replaces the four box attributes
        // with fixed values. Margin, padding, border width or border style found in CSS below can
        // then overwrite them.
        if (styleSlots[35] != null) {
            if ((slotVal = CssParser.backgroundValue(styleSlots[35])) != -1) {
                pageWriter.setAttribute(26, slotVal);
                pageWriter.setAttribute(9, PageBuilder.packBox(6, 4, 8, 4));
                pageWriter.setAttribute(10, PageBuilder.packBox(11, 5, 5, 5));
                pageWriter.setAttribute(11, PageBuilder.packBox(1, 1, 1, 1));
                pageWriter.setAttribute(13, PageBuilder.packBox(0, 0, 0, 0));
            }
        }
        // Each box side comes from its own slot. The packed box is written only when at least one
        // side is above 0, so sides of 0, 0, 4 and 0 give packBox(0, 0, 4, 0), while four zeros
        // leave the attribute unset.
        if (hasAnySlot(18, 19, 20, 21)) {
            int v1 = slotMargin(18);
            int v2 = slotMargin(19);
            int v3 = slotMargin(20);
            int v4 = slotMargin(21);
            if (hasValue(v1, v2, v3, v4)) {
                pageWriter.setAttribute(9, PageBuilder.packBox(v1, v2, v3, v4));
            }
        }
        if (hasAnySlot(22, 23, 24, 25)) {
            int v1 = slotPadding(22);
            int v2 = slotPadding(23);
            int v3 = slotPadding(24);
            int v4 = slotPadding(25);
            if (hasValue(v1, v2, v3, v4)) {
                pageWriter.setAttribute(10, PageBuilder.packBox(v1, v2, v3, v4));
            }
        }
        if (hasAnySlot(6, 7, 8, 9)) {
            int v1 = slotPixels(6);
            int v2 = slotPixels(7);
            int v3 = slotPixels(8);
            int v4 = slotPixels(9);
            if (hasValue(v1, v2, v3, v4)) {
                pageWriter.setAttribute(11, PageBuilder.packBox(v1, v2, v3, v4));
            }
        }
        if (hasAnySlot(10, 11, 12, 13)) {
            int v1 = slotBorderStyle(10);
            int v2 = slotBorderStyle(11);
            int v3 = slotBorderStyle(12);
            int v4 = slotBorderStyle(13);
            if (hasValue(v1, v2, v3, v4)) {
                pageWriter.setAttribute(13, PageBuilder.packBox(v1, v2, v3, v4));
            }
        }
        if (styleSlots[14] != null && (slotVal = styleValueAt(14)) != -1) {
            pageWriter.setAttribute(16, slotVal);
        }
        if (styleSlots[15] != null && (slotVal = styleValueAt(15)) != -1) {
            pageWriter.setAttribute(17, slotVal);
        }
        if (styleSlots[16] != null && (slotVal = styleValueAt(16)) != -1) {
            pageWriter.setAttribute(18, slotVal);
        }
        if (styleSlots[17] != null && (slotVal = styleValueAt(17)) != -1) {
            pageWriter.setAttribute(19, slotVal);
        }
        applyBoxStyle();
        if (styleSlots[32] != null) {
            if ((slotVal = CssParser.borderValue(styleSlots[32])) != 0) {
                pageWriter.setAttribute(14, slotVal);
            }
        }
        if (styleSlots[33] != null && (slotVal = slotPixels(33)) > 0) {
            pageWriter.setAttribute(15, slotVal);
        }
        // An inherited alignment is written again on each nested block. A CSS text alignment
        // replaces it for this block and its children until restore.
        if (styleSlots[30] != null || alignment != -1) {
            if ((slotVal = CssParser.alignValue(styleSlots[30])) != -1) {
                alignment = slotVal;
            }
            if (alignment != -1) {
                pageWriter.setAttribute(8, alignment);
            }
        }
        if (styleSlots[29] != null) {
            if ((slotVal = CssParser.fontFamilyValue(styleSlots[29])) != -1) {
                fontFamily = slotVal;
                pageWriter.setAttribute(7, fontFamily);
            }
        }
        // Like alignment, a positive inherited indent is written again, and a positive CSS value
        // replaces it for this subtree.
        if (styleSlots[34] != null || indent > 0) {
            if ((slotVal = slotPixels(34)) > 0) {
                indent = slotVal;
            }
            if (indent > 0) {
                pageWriter.setAttribute(25, indent);
            }
        }
        if (styleSlots[31] != null && (slotVal = styleValueAt(31)) != -1) {
            color = slotVal;
        }
        applyStyleState();
        if (styleSlots[28] != null && (slotVal = strikeValueOf()) != -1) {
            strikeout = slotVal;
        }
        // Table cells, rows and tables open cell, row and table nodes. Every other block tag
        // opens a plain block node.
        switch (tagCode) {
            case 3696: // "td"
            case 3700: // "th"
                pageWriter.beginCell();
                break;
            case 3710: // "tr"
                pageWriter.beginRow();
                break;
            case 110115790: // "table"
                pageWriter.beginTable(tableBorder);
                break;
            default:
                pageWriter.beginBlock();
                break;
        }
        // The element's content is parsed inside the node opened just above, so its children
        // become children of that node.
        advance();
        // Every table gets the flag after its content has been parsed. inTable is not tested, as a
        // nested table would clear it for the outer one.
        if (tagCode == 110115790) {
            inTable = false;
            pageWriter.treeCursor.flags |= PageBuilder.NET_MODE;
        }
        // closeNode closes the node opened above, for every tag.
        pageWriter.closeNode();
        // Restoring after closeNode keeps this block's style from reaching its siblings.
        color = savedColor;
        fontSize = savedFontSize;
        bold = savedBold;
        alignment = savedAlignment;
        indent = savedIndent;
        fontFamily = savedFontFamily;
        strikeout = savedStrikeout;
        popState();
    }

    /**
     * Applies the background color, background image and size attributes from styleSlots.
     * handleBlockTag calls it for every block, and handleFormInput calls it for buttons whose CSS
     * box fits their label.
     */
    private void applyBoxStyle() {
        int slotVal;
        String src;
        if (styleSlots[1] != null && (slotVal = styleValueAt(1)) != -1) {
            pageWriter.setAttribute(3, slotVal);
        }
        // With imageMode 0, only attribute 3 is applied. Background images and sizes are skipped.
        if (ThemeStore.imageMode == 0) {
            return;
        }
        if (styleSlots[0] != null && StringUtil.isNotEmpty(src = backgroundImageUrl())) {
            String resolved = UrlUtil.resolve(pageWriter.parsedUrl, src);
            String relative = UrlUtil.relativeTo(pageWriter.baseUrl, resolved);
            // A background image is registered as an image slot of the page and fetched unless
            // the page builder reports a select tag.
            int imgId = pageWriter.addImageSlot(StringUtil.toBytes(relative), null);
            pageWriter.setAttribute(4, imgId);
            if (!pageWriter.isSelectTag()) {
                loader.enqueue(new Object[]{new int[]{1, imgId}, resolved}, this, true);
            }
        }
        if (styleSlots[2] != null && (slotVal = CssParser.widthValue(styleSlots[2])) != -1) {
            pageWriter.setAttribute(5, slotVal);
        }
        if (styleSlots[4] != null && (slotVal = CssParser.lengthValue(styleSlots[4])) != -1) {
            pageWriter.setAttribute(6, slotVal);
        }
        if (styleSlots[5] != null && (slotVal = CssParser.lengthValue(styleSlots[5])) != -1) {
            pageWriter.setAttribute(27, slotVal);
        }
    }

    /**
     * Styles inline content through the same save, open, parse and restore sequence as blocks, but
     * without opening a node of its own. For <a>, it also closes the link opened by parse and
     * checks the link text for a number.
     */
    private void handleInlineTag(String tag) {
        String idVal = null;
        String[] classList = null;
        String style = null;
        int sizeOverride = -1;
        int colorOverride = -1;
        boolean isAnchor = "a".equals(tag);
        int attrCount = tokenizer.attrCount();
        for (int i = 0; i < attrCount; i++) {
            String key = tokenizer.attrName(i);
            String val = tokenizer.attrValue(i);
            if ("style".equals(key)) {
                style = val;
            } else if ("class".equals(key)) {
                if (StringUtil.isNotEmpty(val)) {
                    if (val.indexOf(' ') == -1) {
                        classList = new String[]{val};
                    } else {
                        classList = StringUtil.split(val, " ");
                    }
                }
            } else if ("id".equals(key)) {
                idVal = val;
            } else if ("color".equals(key)) {
                int c;
                if ((c = CssParser.parseColor(val)) != -1) {
                    colorOverride = c;
                }
            } else if ("size".equals(key)) {
                int s;
                // Legacy font sizes map as follows: 1 to 3 give small, 4 to 5 give medium, and 6
                // to 7 give large. Any other parsed value is kept as it is, and only -1 is
                // dropped.
                if ((s = StringUtil.parseInt(val)) > 0 && s <= 3) {
                    s = Font.SIZE_SMALL;
                } else if (s >= 4 && s <= 5) {
                    s = Font.SIZE_MEDIUM;
                } else if (s >= 6 && s <= 7) {
                    s = Font.SIZE_LARGE;
                }
                if (s != -1) {
                    sizeOverride = s;
                }
            }
        }
        int savedAlignment = alignment;
        int savedColor = color;
        int savedFontSize = fontSize;
        int savedBold = bold;
        int savedStrikeout = strikeout;
        int savedBackgroundColor = backgroundColor;
        if ("del".equals(tag)) {
            strikeout = 3;
        } else if ("big".equals(tag)) {
            fontSize = Font.SIZE_LARGE;
        } else if ("small".equals(tag)) {
            fontSize = Font.SIZE_SMALL;
        } else if ("b".equals(tag) || "strong".equals(tag)) {
            bold = Font.STYLE_BOLD;
        }
        if (colorOverride != -1) {
            color = colorOverride;
        }
        if (sizeOverride != -1) {
            fontSize = sizeOverride;
        }
        // Links discard inherited and font color before CSS runs, so only a link's own CSS color
        // applies to its text.
        if (isAnchor) {
            color = -1;
        }
        openElement(tag, classList, style, idVal);
        String src;
        if (styleSlots[0] != null && StringUtil.isNotEmpty(src = backgroundImageUrl())) {
            String resolved = UrlUtil.resolve(pageWriter.parsedUrl, src);
            String relative = UrlUtil.relativeTo(pageWriter.baseUrl, resolved);
            int imgId = pageWriter.addImage(StringUtil.toBytes(relative), null, null, 0, 0, PageBuilder.IMAGE_INLINE);
            if (loader != null && !pageWriter.isSelectTag() &&
                    !resolved.toLowerCase().startsWith("ext:")) {
                loader.enqueue(new Object[]{new int[]{1, imgId}, resolved}, this, true);
            }
        }
        applyStyleState();
        int slotVal;
        if (styleSlots[1] != null && (slotVal = styleValueAt(1)) != -1) {
            // A CSS background color on an inline element is held in backgroundColor, and emitText
            // applies it to each chunk of text inside.
            backgroundColor = slotVal;
        }
        pushState(tag, idVal, classList);
        advance();
        if (isAnchor) {
            // When ThemeStore.hasFlagOne() allows it, a link whose whole text is a number below
            // 99, and not above minLevel, becomes the loader's data and cursor. Link text "2" with
            // minLevel 999 sets minLevel to 2, and a later "5" is ignored.
            if (pendingData != null && ThemeStore.hasFlagOne()) {
                if (linkText.length() > 0) {
                    String textContent = linkText.toString();
                    int num;
                    if (StringUtil.isNumeric(textContent)
                            && (num = StringUtil.parseLeadingInt(textContent)) <= minLevel && num < 99) {
                        minLevel = num;
                        if (loader != null) {
                            loader.data = pendingData;
                            loader.linkCursor = pageWriter.treeCursor;
                        }
                    }
                    linkText.setLength(0);
                }
                pendingData = null;
            }
            pendingData = null;
            linkText.setLength(0);
            pageWriter.endLink();
        }
        alignment = savedAlignment;
        color = savedColor;
        fontSize = savedFontSize;
        bold = savedBold;
        strikeout = savedStrikeout;
        backgroundColor = savedBackgroundColor;
        popState();
    }

    /**
     * Copies color, font size, weight and strikeout from the current styleSlots into the inherited
     * fields. Callers save those fields first and restore them afterwards.
     */
    private void applyStyleState() {
        int slotVal;
        if (styleSlots[31] != null && (slotVal = styleValueAt(31)) != -1) {
            color = slotVal;
        }
        if (styleSlots[26] != null && (slotVal = CssParser.fontSizeValue(styleSlots[26])) != -1) {
            fontSize = slotVal;
        }
        if (styleSlots[27] != null && (slotVal = CssParser.boldValue(styleSlots[27])) != -1) {
            bold = slotVal;
        }
        if (styleSlots[28] != null && (slotVal = strikeValueOf()) != -1) {
            strikeout = slotVal;
        }
    }

    /**
     * Adds rules from css into the shared styleMap, creating it on first use. Parse errors are
     * dropped, and the rules affect only elements opened after this call.
     */
    public final void loadStyleSheet(String css) {
        if (styleMap == null) {
            styleMap = new Hashtable(60);
        }
        CssParser parser = new CssParser();
        parser.setStyleMap(styleMap);
        try {
            parser.parseStyleSheet(css);
        } catch (Exception ex) {
        }
    }

    /**
     * Each stack is popped only when not empty.
     */
    private void popState() {
        if (!tagStack.empty()) {
            tagStack.pop();
        }
        if (!classStack.empty()) {
            classStack.pop();
        }
        if (!idStack.empty()) {
            idStack.pop();
        }
    }

    // ========== 嵌入标签处理 ==========
    private void handleEmbed() {
        String src = "";
        int count = tokenizer.attrCount();
        for (int i = 0; i < count; i++) {
            if ("src".equals(tokenizer.attrName(i))) {
                src = UrlUtil.resolve(pageWriter.parsedUrl,
                        pageWriter.baseUrl, tokenizer.attrValue(i));
            }
        }
        if (StringUtil.isNotEmpty(src)) {
            pageWriter.setAttribute(8, 4);
            pageWriter.beginBlock();
            pageWriter.appendBytes(StringUtil.toBytes(src));
            pageWriter.closeNode();
        }
    }

    // ========== HTML 注释处理 ==========
    private void handleComment(String raw) {
        String content = raw.trim();
        // adCount increases only when the prefix and csiPrefix checks pass, and comments that are
        // too short still count against the limit.
        if (content.startsWith("UCAD[") && StringUtil.isNotEmpty(SyncManager.csiPrefix)
                && adCount++ < SyncManager.maxAdCount) {
            if (content.length() < 7) {
                return;
            }
            int flag = 0;
            // The "UCAD[" prefix and the last character are removed. "UCAD[v=1;ad=7]" gives
            // "v=1;ad=7", so v is "1", ad is "7", and the queued data is "1;7". Keys match in any
            // case.
            String body = content.substring(5, content.length() - 1).trim();
            String v = null;
            String ad = null;
            try {
                String[] parts = StringUtil.split(body, ";");
                for (int i = 0; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    if ("v".equals(parts[i].substring(0, eq).toLowerCase())) {
                        v = parts[i].substring(eq + 1, parts[i].length());
                    }
                    if ("ad".equals(parts[i].substring(0, eq).toLowerCase())) {
                        ad = parts[i].substring(eq + 1, parts[i].length());
                    }
                }
                if ("1".equals(v)) {
                    flag = 1;
                }
            } catch (Exception e) {
                // ignore
            }
            // Only v equal to "1" is queued. Parsing then waits on this renderer until notified,
            // unless the loader refuses the request. Any exception skips the entry.
            if (flag != 0) {
                String data = new StringBuffer().append(v).append(";")
                        .append(ad).toString();
                try {
                    synchronized (this) {
                        if (loader.enqueue(
                                new Object[]{new int[]{4}, data}, this, false)) {
                            this.wait();
                        }
                    }
                    return;
                } catch (Exception e) {
                }
            }
            return;
        }
        if (StringUtil.containsText(content, "ExtraProxy")) {
            try {
                // The proxy URL is the first quoted string, and the list is the quoted value after
                // urls=. In ExtraProxy "p.php" urls="a,b", the proxy is p.php and the list is a,b.
                // A missing quote raises an exception, which is ignored.
                int q1 = StringUtil.indexOfFrom(content, "\"", 0) + 1;
                int q2 = StringUtil.indexOfFrom(content, "\"", q1);
                String proxyUrl = content.substring(q1, q2);
                int urlStart = StringUtil.indexOfFrom(content, "urls=\"", q2) + 6;
                int urlEnd = StringUtil.indexOfFrom(content, "\"", urlStart + 1);
                String urlList = content.substring(urlStart, urlEnd);
                if (StringUtil.isNotEmpty(proxyUrl) && StringUtil.isNotEmpty(urlList)) {
                    String resolved = UrlUtil.resolve(pageWriter.parsedUrl, proxyUrl);
                    loader.enqueue(CacheFetcher.wrapData(new String[]{resolved, urlList}), this, false);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void clearStyles() {
        for (int i = 0; i < styleSlots.length; i++) {
            styleSlots[i] = null;
        }
    }

    /**
     * Fills styleSlots for one element. It applies the universal and tag selectors, id and class
     * rules matched against the ancestor stacks, rules for the tag itself, then .class, tag.class,
     * #id, tag#id, and the inline style last.
     */
    private void openElement(String tag, String[] classList, String inlineStyle, String id) {
        clearStyles();
        applySelector("*");
        applySelector(tag);
        if (StringUtil.isNotEmpty(id)) {
            applyStyles(CssParser.collectRules("#" + id, idStack, classStack, tagStack, styleMap));
        }
        if (classList != null && classList.length > 0) {
            for (int i = 0; i < classList.length; i++) {
                applyStyles(CssParser.collectRules("." + classList[i], idStack, classStack, tagStack, styleMap));
            }
        }
        Vector rules = CssParser.collectRules(tag, idStack, classStack, tagStack, styleMap);
        // 父级 class、祖父级标签与 a 组合的规则
        if (tag.equals("a") && tagStack.size() == 3 && classStack.elementAt(1) != null) {
            String parentClass = ((String[]) classStack.elementAt(1))[0];
            String grandTag = ((String[]) tagStack.elementAt(2))[0];
            String key = parentClass + "-" + grandTag + "-" + tag;
            if (styleMap != null && styleMap.containsKey(key)) {
                if (rules == null) {
                    rules = new Vector();
                }
                rules.addElement(styleMap.get(key));
            }
        }
        applyStyles(rules);
        if (classList != null) {
            for (int i = 0; i < classList.length; i++) {
                applySelector(new StringBuffer().append(".").append(classList[i]).toString());
            }
        }
        if (classList != null) {
            for (int i = 0; i < classList.length; i++) {
                applySelector(new StringBuffer().append(tag).append(".").append(classList[i]).toString());
            }
        }
        if (id != null) {
            applySelector(new StringBuffer().append("#").append(id).toString());
        }
        if (id != null) {
            applySelector(new StringBuffer().append(tag).append("#").append(id).toString());
        }
        if (inlineStyle != null) {
            CssParser parser = new CssParser();
            try {
                applyStyle(parser.parseInline(inlineStyle));
            } catch (Exception e) {
            }
        }
    }

    private void applySelector(String selector) {
        CssParser.applyRule(selector, styleMap, styleSlots);
    }

    private void applyStyle(Hashtable style) {
        CssParser.applyHashRules(style, styleSlots);
    }

    // ========== 样式查询辅助方法 ==========

    private boolean hasAnySlot(int a, int b, int c, int d) {
        return styleSlots[a] != null || styleSlots[b] != null ||
                styleSlots[c] != null || styleSlots[d] != null;
    }

    /**
     * True when at least one side is above 0. Box attributes are written only then.
     */
    private static boolean hasValue(int a, int b, int c, int d) {
        return a > 0 || b > 0 || c > 0 || d > 0;
    }

    /**
     * slotMargin, slotPadding and slotPixels all read the slot through CssParser.intValue and
     * differ only in name.
     */
    private int slotMargin(int idx) {
        return CssParser.intValue(styleSlots[idx]);
    }

    private int slotPadding(int idx) {
        return CssParser.intValue(styleSlots[idx]);
    }

    private int slotPixels(int idx) {
        return CssParser.intValue(styleSlots[idx]);
    }

    private int slotBorderStyle(int idx) {
        return CssParser.borderStyleValue(styleSlots[idx]);
    }

    /**
     * Used for every color-valued slot: the background in 1, the slots 14 to 17 written as
     * attributes 16 to 19, and the text color in 31.
     */
    private int styleValueAt(int idx) {
        return CssParser.fontColorValue(styleSlots[idx]);
    }

    private String backgroundImageUrl() {
        return CssParser.stringValue(styleSlots[0]);
    }

    private int strikeValueOf() {
        return CssParser.strikeValue(styleSlots[28]);
    }

    private void applyStyles(Vector styles) {
        if (styles != null && styles.size() > 0) {
            int count = styles.size();
            for (int i = 0; i < count; i++) {
                applyStyle((Hashtable) styles.elementAt(i));
            }
        }
    }

    /**
     * Pushes one entry onto each of the three stacks, with null where the value is missing, so the
     * stacks keep equal length for popState and for index lookups in openElement. The id becomes
     * "#id", and each class becomes ".class".
     */
    private void pushState(String tag, String id, String[] classes) {
        StringBuffer sb = new StringBuffer();
        String[] tagEntry;
        String[] idEntry;
        String[] classEntry;
        if (StringUtil.isEmpty(tag)) {
            tagStack.push(null);
        } else {
            sb.append(tag);
            tagEntry = new String[]{sb.toString()};
            sb.setLength(0);
            tagStack.push(tagEntry);
        }
        if (StringUtil.isEmpty(id)) {
            idStack.push(null);
        } else {
            sb.append('#');
            sb.append(id);
            idEntry = new String[]{sb.toString()};
            sb.setLength(0);
            idStack.push(idEntry);
        }
        if (classes == null) {
            classStack.push(null);
        } else {
            classEntry = new String[classes.length];
            for (int i = 0; i < classes.length; i++) {
                sb.append('.');
                sb.append(classes[i]);
                classEntry[i] = sb.toString();
                sb.setLength(0);
            }
            classStack.push(classEntry);
        }
        sb.setLength(0);
    }

}
