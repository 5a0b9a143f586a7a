/*
 * Parses a WML deck from an input stream with a pull tokenizer and builds the chosen card into a
 * PageBuilder. parseStream resets the per-parse state and starts processTokens. processTokens
 * sends each start tag, by the hash of its lower-case name, to a handler that opens links,
 * selects, options, inputs or tasks. skipContent then runs processTokens again on the element's
 * children, and handleEndTag closes the element. Most handlers act only while cardState marks the
 * active card, and linkId ties variables, fields, actions and buttons to the link that a task, do
 * or anchor opened. Image fetches and UCAD requests are queued on the loader. In mode 1, text is
 * written into a ConfigEntry instead of the card.
 */
package app.browser;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class WmlDeckHandler {
	public HtmlTokenizer parser = null;
	private WmlTask pendingTask = null;
	private Object template = null;
	private BrowserContext context;
	private CacheFetcher loader;
	private PageBuilder card = null;
	/**
	 * -1 while outside the active card, and most handlers then ignore their tag. handleCard sets
	 * it to 1, and the close of the active card sets it back to -1.
	 */
	private int cardState = -1;
	/**
	 * Smallest numeric link text seen so far in this parse. It starts at 999, so the first number
	 * below 99 wins.
	 */
	private int lowestKey = 999;
	/**
	 * Link opened by the last a start tag, cleared at its end tag. appendText and the img case
	 * read it.
	 */
	private byte[] currentLink = null;
	/**
	 * Id of the link opened for the current task, do or anchor. 0 means none is open, and content
	 * is then not attached to any link.
	 */
	private int linkId = 0;
	private boolean inSelect = false;
	private String selectName = null;
	private String selectValue = null;
	private String selectIname = null;
	private String selectIvalue = null;
	private boolean selectMultiple = false;
	private Vector options = null;
	private boolean inOption = false;
	private String optionValue = null;
	private String optionOnPick = null;
	private String optionText = null;
	private WmlTask optionTask = null;
	private boolean inAnchor = false;
	private String anchorText = null;
	private boolean inDo = false;
	private String doLabel = null;
	/**
	 * Timer value from the card, divided by 10. It stays -1 when the card sets none.
	 */
	public long timeout = -1L;
	/**
	 * Tasks of the active card, created lazily by addTask and reset to null at the start of each
	 * parse.
	 */
	public Vector tasks = null;
	private String cardId = null;
	/**
	 * Set when the active card closes or the document ends. It stops every nested processTokens
	 * loop.
	 */
	private boolean finished = false;
	/**
	 * Numbers options that have no value attribute. It is reset to 0 when a select closes.
	 */
	private int optionCounter = 0;
	private Hashtable fieldValues = null;
	private Hashtable inameValues = null;
	/**
	 * Mode 1 routes tag names and text into form through ConfigReader, and no card content is
	 * built.
	 */
	int mode = 0;
	ConfigEntry form = null;
	private String currentTag = null;
	private int align = -1;
	/**
	 * Counts UCAD directives acted on, checked against SyncManager.maxAdCount. It only counts up
	 * and is never reset here.
	 */
	private byte ucadCount = 0;
	private int fontStyle = 0;
	private int fontHeight = StringUtil.getFont(BrowserContext.defaultFont).getSize();
	private StringBuffer textBuffer = new StringBuffer(128);
	/**
	 * Number of appended text chunks after which a br starts a new block. handleCard derives it
	 * from the card width.
	 */
	private int lineLimit = Integer.MAX_VALUE;
	private int lineCount = 0;

	public WmlDeckHandler(BrowserContext context, CacheFetcher loader, PageBuilder card) {
		this.context = context;
		this.loader = loader;
		this.card = card;
	}

	/**
	 * With an id, only the card whose id attribute equals it becomes active. The plain overload
	 * leaves cardId unchanged, and a null cardId makes each card active.
	 */
	public final void parseStream(InputStream in, String id) {
		cardId = id;
		parseStream(in);
	}

	final void parseStream(InputStream in) {
		try {
			// A fresh load, with a loader and not in form mode, clears the card and shows it before
			// parsing. In form mode the card is only prepared.
			if ((loader != null) && (form == null)) {
				loader.beginLoad();
				card.clear();
				card.beginBody();
				Screen.show(card);
			}
			else {
				card.beginBody();
			}
			// The parser is created on the first call only. Every call parses the stream it is given,
			// so the state a previous parse left is dropped first.
			this.finished = false;
			this.cardState = -1;
			this.lowestKey = 999;
			this.tasks = null;
			this.timeout = -1L;
			if (parser == null) {
				parser = new HtmlTokenizer(0);
			}
			// Uses the loader's encoding, or null when there is no loader.
			parser.setInput(in, loader == null ? null : loader.encoding);
			parser.setEventType(0);
			parser.next();
			processTokens();
		}
		catch (Throwable e) {
			if (loader != null) {
				loader.loading = false;
			}
			if (e instanceof UnsupportedEncodingException) {
				// rethrow never returns. The throw keyword only satisfies the compiler, and the
				// checked exception leaves unchanged even though parseStream declares none.
				throw rethrow(e);
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
		}
	}

	/**
	 * Runs until it meets an end tag, the document ends or finished is set. skipContent calls it
	 * again for each element's children, so the recursion depth follows the element nesting, and
	 * each nested call returns at its element's end tag.
	 */
	private void processTokens() {
		boolean endReached = false;
		// The buffer is shared by every nesting level. Pending text is flushed before any
		// recursion, so clearing it here loses nothing.
		StringBuffer buffer = this.textBuffer;
		buffer.setLength(0);
		do {
			try {
				// Parsing stops quietly once the loader is no longer active, and the deck stays
				// partly built.
				if ((this.loader != null) && (!this.loader.isRunning())) {
					return;
				}
				int eventType;
				switch (eventType = this.parser.getEventType()) {
				case 1:
					endReached = true;
					this.finished = true;
					break;
				case 2: {
					// Text collected before this tag is written first, so it keeps its place ahead
					// of the element's content.
					if ((buffer != null) && (buffer.length() > 0)) {
						appendText(buffer.toString());
						buffer.setLength(0);
					}
					String lowerTagName = this.parser.getName().toLowerCase();
					boolean contentDone = false;
					if (this.mode == 1) {
						this.currentTag = lowerTagName;
					}
					else {
						// the cases are hash codes of lower-case tag names
						switch (StringUtil.tagHash(lowerTagName)) {
						case -1413299531:
							if (this.cardState != -1) {
								this.inAnchor = true;
								// Opens a placeholder ext: link, so that variables, actions and
								// the anchor's text button attach to linkId until the end tag.
								this.linkId = this.card.addLink(StringUtil.toBytes("ext:"), (byte) 0, (byte) 0, null, null);
							}
							break;
						case -1321546630:
							this.template = new Object();
							break;
						case -1320208357: {
							String type;
							// A task opens its link only when it has a non-empty type. Otherwise
							// pendingTask stays as it was.
							if ((this.cardState != -1) && ((type = this.parser.getAttribute("type")) != null) && (type.length() != 0)) {
								this.linkId = this.card.addLink(StringUtil.toBytes("ext:"), (byte) 0, (byte) 0, null, null);
								this.pendingTask = new WmlTask(type);
							}
							break;
						}
						case -1178781136:
						case 105: // i
						case 3240: // em
							this.fontStyle = 2;
							break;
						case -1010136971:
							handleOption();
							break;
						case -906021636:
							handleSelect();
							break;
						case -905767035: {
							int count;
							// Variables are read inside the active card, a template or a do, and
							// only when the tag has attributes. A missing name or value defaults
							// to an empty string.
							if (((this.cardState == -1) && (this.template == null) && (!this.inDo)) || ((count = this.parser.getAttributeCount()) <= 0)) {
								break;
							}
							String varName = "";
							String varValue = "";
							for (int index = 0; index < count; index++) {
								String attrName = this.parser.getAttributeName(index);
								if ("name".equals(attrName)) {
									varName = this.parser.getAttributeValue(index);
								} else if ("value".equals(attrName)) {
									varValue = this.parser.getAttributeValue(index);
								}
							}
							String decoded;
							// The decoded value is used only when it is non-empty, so a value that
							// decodes to nothing keeps its raw text.
							if (StringUtil.notEmpty(decoded = unescape(varValue))) {
								varValue = decoded;
							}
							// Variables inside a task of kind 1 (set by handleRefresh) go straight
							// into the shared CardStore.registry instead of onto the task's link.
							if ((this.pendingTask != null) && (this.pendingTask.kind == 1)) {
								CardStore.registry.put(varName, varValue);
								break;
							}
							// Without an open task, do or anchor link, the variable is dropped.
							if (this.linkId != 0) {
								this.card.addVariable(this.linkId, StringUtil.toBytes(varName), StringUtil.toBytes(varValue));
							}
							break;
						}
						case -891980137:
						case 98: // b
							this.fontStyle = 1;
							break;
						case 97: { // a
							String href;
							if ((this.cardState != -1) && (this.parser.getAttributeCount() > 0)
									&& ((href = this.parser.getAttribute("href")) != null) && (href.length() != 0)) {
								String url = UrlUtil.resolve(this.card.parsedUrl, this.card.baseUrl, href);
								this.card.beginLink(url, this.parser.getAttribute("confirm"));
								// Kept so that a numeric text inside this link can become its
								// access key, and so that images inside it are placed inline.
								this.currentLink = this.card.lastLink();
							}
							break;
						}
						case 112: // p
							handleParagraph();
							contentDone = true;
							break;
						case 117: // u
							this.fontStyle = 4;
							break;
						case 3152: // br
							if (this.cardState != -1) {
								// Pending anchor text becomes a button before the break, so it is
								// not lost when the line ends.
								if (this.linkId != 0) {
									flushAnchor();
								}
								this.card.newLine();
								// Once the block holds lineLimit chunks, it is closed and a new
								// one opens with the same alignment. With a lineLimit of 24, the
								// first br after the 24th chunk starts a new block and resets
								// lineCount to 0.
								if (this.lineCount >= this.lineLimit) {
									endBlock();
									openAlignedBlock();
								}
							}
							break;
						case 3211: // do
							handleDo();
							break;
						case 3304: { // go
							// A go counts inside the active card, a template or an anchor. Without
							// attributes, nothing is set.
							if ((this.cardState == -1) && (this.template == null) && (!this.inAnchor)) {
								break;
							}
							String href = "";
							String method = "";
							String charset = "";
							int count;
							if ((count = this.parser.getAttributeCount()) > 0) {
								for (int index = 0; index < count; index++) {
									String attrName = this.parser.getAttributeName(index);
									if ("href".equals(attrName)) {
										href = UrlUtil.resolve(this.card.parsedUrl, this.card.baseUrl, this.parser.getAttributeValue(index));
									} else if ("method".equals(attrName)) {
										method = this.parser.getAttributeValue(index);
									} else if ("accept-charset".equals(attrName)) {
										charset = this.parser.getAttributeValue(index);
									} else if ("confirm".equals(attrName)) {
										this.parser.getAttributeValue(index);
									}
								}
								if ((charset == null) || (charset.length() == 0)) {
									charset = this.parser.getEncoding();
								}
								// The method is compared in lower case, so "POST" gives 1. Any
								// other value, including none, gives 0.
								int post = "post".equals(method.toLowerCase()) ? 1 : 0;
								// The resolved address, the method and the charset become the
								// action of the link in linkId.
								this.card.setAction(StringUtil.toBytes(href), (byte) post, StringUtil.toBytes(charset), this.linkId);
								// The go of an option's onpick onevent is that option's onpick address.
								if (this.inOption && (this.pendingTask != null)) {
									this.optionOnPick = href;
								}
							}
							break;
						}
						case 104387: { // img
							int count;
							if ((this.cardState != -1) && ((count = this.parser.getAttributeCount()) > 0)) {
								String src = "";
								String imageKey = "";
								String alt = "";
								for (int index = 0; index < count; index++) {
									String attrName = this.parser.getAttributeName(index);
									if ("src".equals(attrName)) {
										src = UrlUtil.resolve(this.card.parsedUrl, this.parser.getAttributeValue(index));
										// The image key is the source address made relative to the
										// base URL, and the loader gets the absolute src.
										imageKey = UrlUtil.relativeTo(this.card.baseUrl, src);
									} else if ("width".equals(attrName)) {
										StringUtil.parseInt(this.parser.getAttributeValue(index));
									} else if ("height".equals(attrName)) {
										StringUtil.parseInt(this.parser.getAttributeValue(index));
									} else if ("alt".equals(attrName)) {
										alt = this.parser.getAttributeValue(index);
									}
								}
								if ((src != null) && (src.length() != 0)) {
									String altText = unescape(alt);
									if (ThemeStore.imageMode == 0) {
										StringUtil.appendChar(BrowserContext.statusBuffer, '\u7f2c');
										StringUtil.clearText(BrowserContext.statusBuffer);
										if (StringUtil.notEmpty(altText)) {
											StringUtil.appendString(BrowserContext.statusBuffer, altText);
										}
									}
									int imageId;
									// The image goes in one of three places. Inside an open task,
									// do or anchor link it is an image input of that link. Inside
									// an a link it is placed inline. Otherwise it is wrapped in a
									// link of its own named "img".
									if (this.linkId != 0) {
										byte[] imageFlags = new byte[1];
										imageId = this.card.addImageInput(this.linkId, imageFlags, null, StringUtil.toBytes(imageKey), StringUtil.toBytes(altText), 0, 0, false);
									} else if (this.currentLink != null) {
										imageId = this.card.addImage(StringUtil.toBytes(imageKey), StringUtil.toBytes(altText), null, 0, 0, PageBuilder.IMAGE_INLINE);
									} else {
										this.card.beginLink("img", null);
										imageId = this.card.addImage(StringUtil.toBytes(imageKey), StringUtil.toBytes(altText), null, 0, 0, PageBuilder.IMAGE_INLINE);
										this.card.endLink();
									}
									// The request carries the pair {1, imageId}, so the fetched
									// image can be matched back to its node. Without a loader, no
									// image is fetched.
									if (this.loader != null) this.loader.enqueue(new Object[] { new int[] { 1, imageId }, src }, this, true);
								}
							}
							break;
						}
						case 3046160: // card
							handleCard();
							break;
						case 3449395: // prev
							handleBack();
							break;
						case 100358090: // input
							handleInput();
							break;
						case 110364485: // timer
							handleTimeout();
							break;
						case 1085444827:
							handleRefresh();
							break;
						case 2009099354: {
							int count;
							// Adds a name and value pair as a field of the open link, inside the
							// active card or a template.
							if (((this.cardState == -1) && (this.template == null)) || ((count = this.parser.getAttributeCount()) <= 0)) {
								break;
							}
							String fieldName = "";
							String fieldValue = "";
							for (int index = 0; index < count; index++) {
								String attrName = this.parser.getAttributeName(index);
								if ("name".equals(attrName)) {
									fieldName = this.parser.getAttributeValue(index);
								} else if ("value".equals(attrName)) {
									fieldValue = this.parser.getAttributeValue(index);
								}
							}
							// The value keeps its variable references: they are put in when the task runs.
							if (this.linkId != 0) {
								this.card.addField(this.linkId, fieldName, null, fieldValue);
							}
							break;
						}
						default:
							break;
						}
					}

					// Only tags whose content the handler has not already consumed get skipContent
					// and handleEndTag here. The p case sets contentDone because handleParagraph walks
					// the paragraph itself.
					if (!contentDone) {
						skipContent();
						// The close of the active card stops the whole parse. cardState returns to
						// -1, finished is set, and the break leaves the switch without advancing
						// the parser, so later cards are never read. An inactive card's close goes
						// on to handleEndTag.
						if ("card".equals(lowerTagName)) {
							if (this.cardState != -1) {
								this.cardState = -1;
								this.finished = true;
								break;
							}
							handleEndTag(lowerTagName);
						} else {
							handleEndTag(lowerTagName);
						}
					}

					// The parser is advanced past the end tag only while parsing continues.
					if (!this.finished) {
						this.parser.setEventType(3);
						this.parser.next();
					}
					break;
				}
				// An end tag flushes pending text and returns to the caller, which then handles
				// this end tag. The parser is advanced by that caller, not here.
				case 3:
					if ((buffer != null) && (buffer.length() > 0)) {
						appendText(buffer.toString());
						buffer.setLength(0);
					}
					endReached = true;
					break;
				default: {
					String text;
					if (((text = this.parser.getText()) != null) && (text.length() > 0)) {
						// Text events, and entity events that have a name, collect in the buffer.
						// Events of type 9 go to handleUcad, and any other event is skipped.
						if ((eventType != 4) && ((eventType != 6) || (this.parser.getName() == null))) {
							if (eventType == 9) {
								handleUcad(text);
							}
						} else {
							if (buffer == null) {
								buffer = new StringBuffer();
							}
							buffer.append(text);
						}
					}
					this.parser.next();
					break;
				}
				}
			}
			catch (OutOfMemoryError e) {
				if (this.context != null) {
					this.context.onMemoryLow();
				}
			}
		} while (!endReached && !this.finished);
	}

	private void handleEndTag(String tagName) {
		// In mode 1, closing a tag only ends the routing of text to it.
		if (this.mode == 1) {
			this.currentTag = null;
			return;
		}

		switch (StringUtil.tagHash(tagName)) {
		case -1413299531:
			if ((this.cardState != -1) && (this.inAnchor)) {
				flushAnchor();
				this.inAnchor = false;
				this.linkId = 0;
			}
			return;
		case -1321546630:
			// Closing a template commits what it built before template is cleared.
			this.card.commit(false, -1);
			this.template = null;
			return;
		case -1320208357:
			// Inside an option the task becomes that option's pick task. Otherwise it is queued
			// only if a link was opened for it. Either way linkId is cleared so later content is not
			// attached to that link.
			if ((this.cardState != -1) && (this.pendingTask != null)) {
				if (this.inOption) {
					this.pendingTask.linkId = this.linkId;
					this.optionTask = this.pendingTask;
					this.linkId = 0;
				}
				else if (this.linkId != 0) {
					this.pendingTask.linkId = this.linkId;
					this.linkId = 0;
					this.addTask(this.pendingTask);
				}
				this.pendingTask = null;
			}
			return;
		case -1010136971:
			if (this.cardState != -1) {
				if (this.optionText == null) {
					this.optionText = "";
				}
				boolean selected = false;
				// The option is selected in one of two ways. In a single select, its value matches
				// the select value. Otherwise, its 1-based position matches ivalue. With ivalue
				// "2", the second option is selected, because size is 1 before it is added, and it
				// supplies the select value if the select had none.
				if (this.inOption) {
					int size = this.options.size();
					if ((!this.selectMultiple) && (this.optionValue != null) && (this.optionValue.equals(this.selectValue))) {
						selected = true;
					}
					else if (Integer.toString(size + 1).equals(this.selectIvalue)) {
						selected = true;
						if (StringUtil.isEmpty(this.selectValue)) {
							this.selectValue = this.optionValue;
						}
					}
					Object[] entry = { this.optionText, StringUtil.toBytes(this.optionValue), this.optionOnPick, this.optionTask };
					this.options.addElement(entry);
					this.inOption = false;
				}

				// The option is added to the card even when no select is open. In that case it is
				// not marked selected and is not kept in options.
				this.card.addOption(this.linkId, StringUtil.toBytes(this.optionText), StringUtil.toBytes(this.optionValue), StringUtil.toBytes(this.optionOnPick), selected);

				// The option fields are cleared so the next option starts empty.
				this.optionText = null;
				this.optionValue = null;
				this.optionOnPick = null;
				this.optionTask = null;
			}
			return;
		case -906021636:
			if (this.cardState != -1) {
				this.card.endSelect(this.linkId);
				// On close, ivalue is stored under iname and value under name in the shared
				// registry. Empty names or values are not stored, and a name taken from iname keeps ivalue.
				if ((StringUtil.notEmpty(this.selectIname)) && (StringUtil.notEmpty(this.selectIvalue))) {
					CardStore.registry.put(this.selectIname, this.selectIvalue);
				}
				if ((StringUtil.notEmpty(this.selectName)) && (StringUtil.notEmpty(this.selectValue)) && (!this.selectName.equals(this.selectIname))) {
					CardStore.registry.put(this.selectName, this.selectValue);
				}
				// All select state is dropped, so a later select starts fresh.
				this.inOption = false;
				this.inSelect = false;
				this.options = null;
				this.selectName = null;
				this.selectValue = null;
				this.selectIname = null;
				this.selectIvalue = null;
				this.optionCounter = 0;
			}
			return;
		case -891980137:
		case 98: // b
			this.fontStyle = 0;
			return;
		case 97: // a
			if (this.cardState != -1) {
				this.card.endLink();
				this.currentLink = null;
			}
			return;
		case -1178781136:
		case 105: // i
		case 3240: // em
			this.fontStyle = 0;
			return;
		case 112: // p
			return;
		case 117: // u
			this.fontStyle = 0;
			return;
		case 3211: // do
			if ((this.cardState != -1) || (this.template != null)) {
				// The do button, labelled with its label or type, is added only when handleDo
				// opened a link. linkId is cleared either way.
				if (this.inDo) {
					byte font = StringUtil.fontFlags(this.fontStyle, this.fontHeight);
					this.card.setAttribute(1, font);
					this.card.addButton(this.linkId, 0, 0, "wml:do", null, this.doLabel, 1, false);
				}
				this.inDo = false;
				this.linkId = 0;
			}
			return;
		case 3304: // go
			return;
		case 3338: // hr
			// Closing an hr commits the card content built so far.
			this.card.commit(false, -1);
			break;
		case 97536: // big
			return;
		case 3046160: // card
			return;
		case 3449395: // prev
			return;
		case 109548807:
			return;
		case 1085444827:
			return;
		default:
			break;
		}
	}

	private void appendText(String text) {
		// Text is routed in this order. In mode 1 it goes to the config entry. Outside the active
		// card it is dropped. Inside a select it becomes the option text, and inside an anchor it
		// becomes the anchor text, each replacing earlier text. Otherwise it is added to the card.
		if ((this.mode == 1) && (this.currentTag != null) && (this.form != null)) {
			ConfigReader.setValue(this.currentTag.toLowerCase(), text, this.form);
			return;
		}

		if (this.cardState == -1) {
			return;
		}
		if ((text == null) || (text.length() == 0)) {
			return;
		}

		String decoded = CardStore.decode(text, 1, 0);

		if (this.inSelect) {
			this.optionText = decoded;
			return;
		}
		if (this.inAnchor) {
			this.anchorText = decoded;
			return;
		}
		byte font = StringUtil.fontFlags(this.fontStyle, this.fontHeight);

		this.card.setAttribute(1, font);
		this.card.appendChars(decoded.toCharArray());
		// Counts appended chunks, not visual lines. The br handler compares this count with
		// lineLimit.
		this.lineCount += 1;

		// a numeric link text becomes the access key of the current link
		int key;
		// Example: link text "3" with lowestKey 999 sets lowestKey to 3, and the loader keeps this
		// link and the tree cursor. A later "5" is ignored, while another "3" replaces it. Texts
		// of 99 and above never count.
		if ((this.currentLink != null) && (ThemeStore.hasFlagOne()) && (StringUtil.isNumber(decoded))
				&& ((key = StringUtil.numberValue(decoded)) <= this.lowestKey) && (key < 99)) {
			this.lowestKey = key;
			if (this.loader != null) {
				this.loader.data = this.currentLink;
				this.loader.linkCursor = this.card.treeCursor;
			}
		}
	}

	private void handleUcad(String directive) {
		directive = directive.trim();
		// The counter only goes up when the directive starts with UCAD[ and a CSI prefix is set,
		// because of short-circuit evaluation. Directives past maxAdCount are ignored.
		if ((directive.startsWith("UCAD[")) && (StringUtil.notEmpty(SyncManager.csiPrefix)) && (this.ucadCount++ < SyncManager.maxAdCount)) {
			// "UCAD[" plus at least one character and the closing one needs 7 characters. Shorter
			// directives are ignored.
			if (directive.length() < 7) {
				return;
			}

			boolean validUcad = false;
			// Strips the prefix and the last character: "UCAD[v=1;ad=x]" becomes "v=1;ad=x". Only
			// v=1 is acted on, and a part without '=', such as after a trailing ';', is skipped.
			String ucadp = directive.substring(5, directive.length() - 1).trim();
			String vStr = null;
			String adStr = null;
			try {
				String[] params = StringUtil.split(ucadp, ";");
				// Keys are compared in lower case. A later v or ad part overwrites an earlier one.
				for (int k = 0; k < params.length; k++) {
					int eqSign = params[k].indexOf('=');
					if (eqSign < 0) {
						continue;
					}
					if ("v".equals(params[k].substring(0, eqSign).toLowerCase())) {
						vStr = params[k].substring(eqSign + 1, params[k].length());
					}
					if ("ad".equals(params[k].substring(0, eqSign).toLowerCase())) {
						adStr = params[k].substring(eqSign + 1, params[k].length());
					}
				}
				if ("1".equals(vStr)) {
					validUcad = true;
				}
			}
			catch (Exception e1) {}
			// The request is the version and the ad value joined by ';'. Any exception while
			// queuing or waiting is swallowed, and parsing continues.
			if (validUcad) {
				String request = vStr + ";" + adStr;
				try {
					// wait() blocks parsing until the loader notifies this handler that the queued request
					// is done or dropped. Nothing is awaited when the request was not queued.
					synchronized (this) {
						// enqueue runs while holding this object's lock, and wait() releases the
						// lock. The loader can then notify this handler that the request has
						// finished.
						if (this.loader.enqueue(new Object[] { new int[] { 3 }, request }, this, true)) {
							wait();
						}
					}
					return;
				}
				catch (Exception e) {}
			}
			return;
		}
		// The proxy is the first quoted string, and the URL list is the quoted string after
		// urls=". For ExtraProxy "p" urls="a b", proxy is p and urls is "a b". The request is
		// queued only when both are non-empty, and malformed text ends handling silently through
		// the catch.
		if (StringUtil.contains(directive, "ExtraProxy")) {
			try {
				int proxyStart = StringUtil.indexOf(directive, "\"", 0) + 1;
				int proxyEnd;
				String proxy = directive.substring(proxyStart, proxyEnd = StringUtil.indexOf(directive, "\"", proxyStart));
				int urlsStart;
				String urls = directive.substring(urlsStart = StringUtil.indexOf(directive, "urls=\"", proxyEnd) + 6, StringUtil.indexOf(directive, "\"", urlsStart + 1));
				if ((StringUtil.notEmpty(proxy)) && (StringUtil.notEmpty(urls))) {
					String proxyUrl = UrlUtil.resolve(this.card.parsedUrl, proxy);
					this.loader.enqueue(CacheFetcher.wrapData(new String[] { proxyUrl, urls }), this, false);
				}
				return;
			}
			catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * The ontimer, onenterforward and onenterbackward attributes each become a task with a link to
	 * the resolved address. These links are added to the card even when the card is not active,
	 * but addTask queues the tasks only for the active card.
	 */
	private void handleCard() {
		String name = null;
		String title = null;
		WmlTask[] events = new WmlTask[3];

		for (int i = 0; i < this.parser.getAttributeCount(); i++) {
			String paramName = this.parser.getAttributeName(i);
			if ("ontimer".equals(paramName)) {
				events[0] = new WmlTask("ontimer");
				String url = UrlUtil.resolve(this.card.parsedUrl, this.parser.getAttributeValue(i));
				events[0].linkId = this.card.addLink(StringUtil.toBytes(url), (byte) 0, (byte) 0, StringUtil.toBytes(this.parser.getEncoding()), null);
			}
			else if ("onenterforward".equals(paramName)) {
				events[1] = new WmlTask("onenterforward");
				String url = UrlUtil.resolve(this.card.parsedUrl, this.parser.getAttributeValue(i));
				events[1].linkId = this.card.addLink(StringUtil.toBytes(url), (byte) 0, (byte) -1, StringUtil.toBytes(this.parser.getEncoding()), null);
			}
			else if ("onenterbackward".equals(paramName)) {
				events[2] = new WmlTask("onenterbackward");
				String url = UrlUtil.resolve(this.card.parsedUrl, this.parser.getAttributeValue(i));
				events[2].linkId = this.card.addLink(StringUtil.toBytes(url), (byte) 0, (byte) -1, StringUtil.toBytes(this.parser.getEncoding()), null);
			}
			else if ("id".equals(paramName)) {
				name = this.parser.getAttributeValue(i);
			}
			else if ("title".equals(paramName)) {
				title = this.parser.getAttributeValue(i);
			}
		}

		// A matching or null cardId activates the card. A non-matching card leaves cardState as it
		// was.
		if ((this.cardId == null) || (this.cardId.equals(name))) {
			this.cardState = 1;
		}

		// The title is set for every card that is parsed, active or not.
		this.card.setTitleString(title);

		for (int index = 0; index < events.length; index++) {
			WmlTask task;
			if ((task = events[index]) != null) {
				this.addTask(task);
			}
			events[index] = null;
		}
		// Each br split allows twice as many chunks as the width divided by the line height. A
		// width of 240 and a line height of 20 give 12, which becomes 24.
		int lineHeight = StringUtil.heightOf(this.card.font);
		this.lineLimit = (this.card.width / lineHeight);
		this.lineLimit = (this.lineLimit << 1);
	}

	private void handleSelect() {
		if (this.cardState == -1) {
			return;
		}

		int count = this.parser.getAttributeCount();

		this.inSelect = true;

		String rawName = "";
		String rawValue = "";
		String rawIname = "";
		String rawIvalue = "";
		boolean rawMulti = false;
		for (int index = 0; index < count; index++) {
			String attrName = this.parser.getAttributeName(index);
			if ("name".equals(attrName)) {
				rawName = this.parser.getAttributeValue(index);
			}
			else if ("value".equals(attrName)) {
				rawValue = this.parser.getAttributeValue(index);
			}
			else if ("iname".equals(attrName)) {
				rawIname = this.parser.getAttributeValue(index);
			}
			else if ("ivalue".equals(attrName)) {
				rawIvalue = this.parser.getAttributeValue(index);
			}
			else if ("multiple".equals(attrName)) {
				String value = this.parser.getAttributeValue(index);
				if ((value != null) && ("true".equals(value.toLowerCase()))) {
					rawMulti = true;
				}
			}
		}
		String decodedValue = CardStore.decode(rawValue, 1, 0);
		String decodedIvalue = CardStore.decode(rawIvalue, 1, 0);
		// The field name is the name attribute when it is non-empty, and iname otherwise.
		String name = "";
		if (StringUtil.notEmpty(rawName)) {
			name = rawName;
		} else if (rawIname != null) {
			name = rawIname;
		}
		this.selectName = name;

		this.selectValue = decodedValue;

		this.selectIname = rawIname;

		this.selectIvalue = decodedIvalue;

		this.selectMultiple = rawMulti;

		// The options of an earlier select are emptied and a new list starts for this one.
		if (this.options != null) {
			this.options.removeAllElements();
			this.options = null;
		}
		this.options = new Vector();

		// The select's name is recorded with an empty value for the active card.
		this.putState(name, "");

		// A non-empty iname is recorded with its decoded ivalue, or with an empty string when
		// there is none.
		if ((rawIname != null) && (rawIname.length() > 0)) {
			String initialValue = (decodedIvalue != null) && (decodedIvalue.length() != 0) ? decodedIvalue : "";
			if (this.cardState != -1) {
				if (this.inameValues == null) {
					this.inameValues = new Hashtable();
				}
				this.inameValues.put(rawIname, initialValue);
			}
		}

		byte font = StringUtil.fontFlags(this.fontStyle, this.fontHeight);
		this.card.beginSelect(this.linkId, this.selectName, font, this.selectMultiple);
	}

	private void handleOption() {
		if (cardState == -1) {
			return;
		}

		int count = parser.getAttributeCount();
		String onPick = "";
		String rawValue = "";

		for (int index = 0; index < count; index++) {
			String attrName = parser.getAttributeName(index);
			if ("onpick".equals(attrName)) {
				onPick = UrlUtil.resolve(card.parsedUrl, card.baseUrl, parser.getAttributeValue(index));
			}
			else if ("value".equals(attrName)) {
				rawValue = parser.getAttributeValue(index);
			}
		}

		// Options without a value are numbered within the select. Three such options get "1", "2"
		// and "3".
		if (StringUtil.isEmpty(rawValue)) {
			this.optionCounter += 1;
			rawValue = String.valueOf(this.optionCounter);
		}

		String value = CardStore.decode(rawValue, 1, 0);
		// Only an option inside an open select is tracked. Outside one, the computed value is
		// discarded.
		if (this.inSelect) {
			this.inOption = true;
			this.optionValue = value;
			this.optionOnPick = onPick;
		}
	}

	private void handleInput() {
		if (this.cardState == -1) {
			return;
		}
		int count;

		if ((count = this.parser.getAttributeCount()) <= 0) {
			return;
		}
		String name = "";
		String value = "";
		String type = "";
		boolean isDisabled = false;
		// maxlength defaults to 8192 when the tag gives none.
		int maxLen = 8192;
		int format = 0;
		for (int index = 0; index < count; index++) {
			String attr;
			if ("name".equals(attr = this.parser.getAttributeName(index))) {
				name = this.parser.getAttributeValue(index);
			}
			else if ("value".equals(attr)) {
				value = this.parser.getAttributeValue(index);
			}
			else if ("type".equals(attr)) {
				type = this.parser.getAttributeValue(index);
			}
			else if ("disabled".equals(attr)) {
				if (this.parser.getAttributeValue(index).equals("true")) {
					isDisabled = true;
				}
			}
			else if ("maxlength".equals(attr)) {
				maxLen = StringUtil.parseInt(this.parser.getAttributeValue(index));
			}
			else if ("format".equals(attr)) {
				attr = this.parser.getAttributeValue(index);
				// A format containing 'N' gives format 2, except on platform 3. The type password
				// overrides any format with 3.
				if ((StringUtil.platform != 3) && (StringUtil.notEmpty(attr)) && (attr.indexOf('N') != -1)) {
					format = 2;
				}
			}
		}
		String decoded = CardStore.decode(value, 1, 0);

		if (StringUtil.notEmpty(decoded)) {
			value = decoded;
		}
		// An input without a value takes the value stored in the registry under its name. For
		// example, name "q" with a stored "abc" starts as "abc", and with nothing stored it starts
		// as "".
		if (StringUtil.isEmpty(value)) {
			value = StringUtil.nullToEmpty((String) CardStore.registry.get(name));
		}
		if ("password".equals(type)) {
			format = 3;
		}

		byte font = StringUtil.fontFlags(this.fontStyle, this.fontHeight);

		this.card.addField(this.linkId, name, null, value, font, 1, maxLen, -1, 1, format, isDisabled);

		// The final value is recorded under the field name, replacing any earlier value.
		this.putState(name, value);
	}

	/**
	 * Turns pending anchor text into a button on the anchor's link. Empty text adds nothing, and
	 * inAnchor is left for the end tag to clear.
	 */
	private void flushAnchor() {
		if (!this.inAnchor) {
			return;
		}
		if (StringUtil.notEmpty(this.anchorText)) {
			byte font = StringUtil.fontFlags(this.fontStyle, this.fontHeight);

			this.card.setAttribute(1, font);
			this.card.addButton(this.linkId, 0, 0, "wml:anchor", null, this.anchorText, 1, false);
			this.anchorText = null;
		}
	}

	private void handleDo() {
		if ((this.cardState == -1) && (this.template == null)) {
			return;
		}

		int count = this.parser.getAttributeCount();

		if (count <= 0) {
			return;
		}
		String type = "";
		String label = null;
		for (int index = 0; index < count; index++) {
			String attrName;
			if ("type".equals(attrName = this.parser.getAttributeName(index))) {
				type = this.parser.getAttributeValue(index);
			}
			else if ("label".equals(attrName)) {
				label = this.parser.getAttributeValue(index);
			}
		}
		// The label falls back to the type, so a do without a label shows its type.
		String text = label == null ? type : label;

		this.inDo = true;
		this.doLabel = text;
		String url = "ext:";
		if ("refresh".equals(type)) {
			url = "ext:refresh";
		}
		// The link stays in linkId until the do closes, so the go, prev and variable tags inside
		// attach to it.
		this.linkId = this.card.addLink(StringUtil.toBytes(url), (byte) 0, (byte) 0, null, null);
	}

	/**
	 * Saves align and lineCount and restores them afterwards, so a paragraph's alignment and line
	 * count do not leak to the content after it. Only "center" (4) and "right" (2) change the
	 * alignment, and other values keep the inherited one.
	 */
	private void handleParagraph() {
		int savedAlign = this.align;

		int savedLines = this.lineCount;

		int count = this.parser.getAttributeCount();

		for (int i = 0; i < count; i++) {
			String name = this.parser.getAttributeName(i);
			String value = this.parser.getAttributeValue(i);

			if ("align".equals(name)) {
				if ("center".equals(value)) {
					this.align = 4;
				}
				else if ("right".equals(value)) {
					this.align = 2;
				}
			}
		}
		// Two blocks are opened: an outer one, and an inner aligned one that a br split can
		// replace. endBlock closes the inner block and closeNode closes the outer one.
		this.card.beginBlock();

		this.openAlignedBlock();
		this.skipContent();
		this.endBlock();

		this.card.closeNode();

		this.align = savedAlign;
		this.lineCount = savedLines;
	}

	/**
	 * Resets lineCount, so the br limit counts from the start of the new block.
	 */
	private void openAlignedBlock() {
		if (this.align != -1) {
			this.card.setAttribute(8, this.align);
		}
		this.card.beginBlock();

		this.lineCount = 0;
	}

	private void endBlock() {
		this.card.closeNode();

		this.lineCount = 0;
	}

	private void handleBack() {
		if ((this.cardState == -1) && (this.template == null)) {
			return;
		}

		// Prefers the previous page's address unless it is an ext: address, and otherwise uses
		// ext:back.
		String previousUrl = null;
		if ((this.loader != null) && (this.loader.previousPage != null) && (this.loader.previousPage.url != null)
				&& (!this.loader.previousPage.url.startsWith("ext:"))) {
			previousUrl = this.loader.previousPage.url;
		}
		String url = "ext:back";
		if (StringUtil.notEmpty(previousUrl)) {
			url = previousUrl;
		}
		// The back action is attached only inside a task, an anchor or a do.
		if ((this.pendingTask != null) || (this.inAnchor) || (this.inDo)) {
			this.card.setAction(StringUtil.toBytes(url), (byte) 0, null, this.linkId);
		}
	}

	private void handleRefresh() {
		if ((this.cardState == -1) && (this.template == null)) {
			return;
		}

		if (this.pendingTask != null) {
			// Kind 1 sends the variables that follow in this task to the shared registry.
			this.pendingTask.kind = 1;
		}
	}

	private void handleTimeout() {
		if (this.cardState == -1) {
			return;
		}

		String value;
		if (((value = this.parser.getAttribute("value")) == null) || (value.length() == 0)) {
			return;
		}

		try {
			// The value is divided by 10, so "50" gives 5. A value that is not a number leaves
			// timeout unchanged.
			this.timeout = (Long.parseLong(value) / 10L);
		}
		catch (NumberFormatException e) {
			return;
		}
	}

	private void skipContent() {
		// An empty element needs one step. Otherwise the parser steps into the children, and
		// processTokens consumes them up to the element's end tag.
		if (this.parser.isEmptyElementTag()) {
			this.parser.next();
		}
		else {
			this.parser.next();
			this.processTokens();
		}
	}

	/**
	 * Tasks are kept only for the active card, in the order they are added.
	 */
	private void addTask(WmlTask task) {
		if (this.cardState == -1) {
			return;
		}
		if (this.tasks == null) {
			this.tasks = new Vector();
		}
		this.tasks.addElement(task);
	}

	/**
	 * Only the active card's field values are kept. A repeated key keeps the last value.
	 */
	private void putState(String key, String value) {
		if (this.cardState == -1) {
			return;
		}
		if (this.fieldValues == null) {
			this.fieldValues = new Hashtable();
		}
		this.fieldValues.put(key, value);
	}

	private String unescape(String text) {
		return CardStore.decode(text, 1, 0);
	}

	/**
	 * After release, textBuffer is null, so this handler must not parse again.
	 */
	public final void release() {
		if (this.parser != null) {
			this.parser.close();
		}

		this.textBuffer = null;
		if (this.fieldValues != null) {
			this.fieldValues.clear();
		}
		this.fieldValues = null;
		if (this.inameValues != null) {
			this.inameValues.clear();
		}
		this.inameValues = null;

		this.tasks = null;
		this.pendingTask = null;
		this.context = null;
		this.template = null;
		this.selectValue = null;
		this.selectName = null;
		this.selectIvalue = null;
		this.selectIname = null;
		this.optionValue = null;
		this.optionText = null;
		this.optionOnPick = null;
		this.loader = null;
		this.cardId = null;
		this.doLabel = null;
		this.anchorText = null;
		this.form = null;
		this.currentTag = null;
		this.currentLink = null;
	}

	// lets a checked exception pass through a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked because T is erased, so the original Throwable is thrown unchanged
		// and no RuntimeException is ever returned.
		throw (T) thrown;
	}
}
