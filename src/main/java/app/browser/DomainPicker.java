/*
 * Runs the country selection at startup. The constructor reads the stored "INT" record; if it
 * equals an entry of WebClient.countryCodes, the browser starts at once with that country's
 * language, locale, domain suffixes and search URL. Otherwise the canvas becomes current and lists
 * WebClient.countryNames, up and down keys move the highlighted index, Select stores and applies
 * the chosen code, and Cancel ends the MIDlet. needsSelection sets BrowserContext.countryCode,
 * which applyDomain then reads.
 */
package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Display;

public final class DomainPicker extends GameCanvas implements CommandListener
{
  // 父浏览器引用
  private WebClient client;

  private Command selectCommand = new Command("Select", Command.OK, 1);
  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

  // 屏幕尺寸
  private int width, height;

  // 列表字体
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  // 显示
  private Display display = null;

  // 跟踪当前选中列表项的索引
  private int selectedIndex;

  // 可用区域标识符后缀
  public static String suffixes[];

  static {
    Static.regClass(6);
    cinitclone();
  }

  // 保存所选地区
  private static synchronized void saveDomain() {
    // Bytes use the platform default encoding, the same one loadDomain decodes with.
    ThemeStore.saveStoreData("INT", BrowserContext.countryCode.getBytes());
  }

  private static synchronized String loadDomain() {
    // 尝试找到并加载域
    byte[] domain = ThemeStore.readStore("INT");
    String stored = null;
    // An empty record is treated like a missing one and yields null.
    if (domain != null && domain.length > 0)
      stored = new String(domain);
    return stored;
  }

  // 构造器自动启动表单  
  public DomainPicker(WebClient midlet) {
    super();

    client = midlet;
    display = client.display;
    // An existing display is reused; otherwise it is fetched and stored back on the client.
    if (display == null)
      display = client.display = Display.getDisplay(midlet);

    // 如果需要则设置对话框，否则直接应用已保存的域
    if (needsSelection()) {
      addCommand(selectCommand);
      addCommand(cancelCommand);
      width = getWidth();
      height = getHeight();
      setCommandListener(this);
      display.setCurrent(this);
    } else
      applyDomain(false);
  }

  // 判断是否需要选择
  private static boolean needsSelection() {
    String domain = loadDomain();
    if (StringUtil.isEmpty(domain))
      return true;

    // 尝试从国家列表中找到默认值
    for (int i = 0; WebClient.countryCodes != null && i < WebClient.countryCodes.length; i++) {
      if (domain.equals(WebClient.countryCodes[i])) {
        // 保存国家代码
        BrowserContext.countryCode = WebClient.countryCodes[i];
        return false;
      }
    }
    return true;
  }

  // 应用域并继续加载应用
  private void applyDomain(boolean fromReboot) {
    // 获取域的所有详细信息、默认搜索和语言并保存
    for (int i = 0; i < WebClient.countryCodes.length; i++) {
      // Compared by reference, which matches because countryCode was taken from this same array;
      // if no entry matches, the settings stay as they were and the browser still starts.
      if (BrowserContext.countryCode != WebClient.countryCodes[i])
        continue;
      BrowserContext.languageCode = WebClient.languageCodes[i];
      BrowserContext.localeName = WebClient.localeNames[i];
      suffixes = WebClient.topLevelDomains[i];
      WebClient.searchUrlTemplate = WebClient.searchUrls[i];
      break;
    }

    // 继续启动
    client.startBrowser(fromReboot);
  }

  protected final void onRender(ClipPainter g) {
    // 检查字符串
    if (WebClient.countryNames == null || WebClient.countryNames.length <= 0)
      return;

    // 从清空屏幕开始
    g.setFont(font);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);

    // 计算列表字体高度和对话框大小
    int fh = font.getHeight()+2, margin = width/8;
    int dw = (width-(margin<<1));
    char[][] wraps = StringUtil.wrapText(WebClient.countryPrompt[0], dw-2, font, -1);
    // The dialog holds the prompt lines, one row per country and two more rows, centered
    // vertically: row height 14, 5 countries and 2 prompt lines give 126.
    int dh = (fh*(WebClient.countryNames.length+2+wraps.length)), dy = (height-dh)/2;

    // 绘制边框  
    g.setColor(0x000000);
    g.drawBevel(margin, dy, dw, dh, new int[] {0x000000,0x808080,0xC0C0C0}, false, 0);

    // 绘制自动换行的提示文本
    int x = margin+2, y = dy+fh;
    for (int i = 0; i < wraps.length; i++) {
      g.drawChars(wraps[i], 0, wraps[i].length, margin, y);
      y += fh;
    }

    // 绘制所有项目
    for (int i = 0; i < WebClient.countryNames.length; i++) {
      g.setColor(i == selectedIndex ? 0xFF0000 : 0x000000);
      g.drawText(WebClient.countryNames[i], x, y, Graphics.TOP|Graphics.LEFT);
      y += fh;
    }
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == selectCommand) {
      // 保存选择
      BrowserContext.countryCode = WebClient.countryCodes[selectedIndex];
      saveDomain();
      applyDomain(true);
    } else
    if (c == cancelCommand)
      client.notifyDestroyed();
  }

  protected final void keyPressed(int keyCode) {
    // 首先将键代码转换为游戏动作(如果需要)
    int action = (keyCode <= 0)? getGameAction(keyCode): keyCode;

    // 处理键
    switch (action) {
      case Canvas.UP:
      case Canvas.KEY_NUM2:
        // Moving up from the first item wraps to the last.
        selectedIndex = ((--selectedIndex) < 0)? WebClient.countryNames.length-1: selectedIndex;
        markDirty();
        break;
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:
        // Moving down from the last item wraps to 0.
        selectedIndex = (++selectedIndex)%WebClient.countryNames.length;
        markDirty();
        break;
    }
  }

  public static void cinitclone() {
    // Default suffixes, kept until applyDomain sets those of the matched country.
    suffixes = new String[] { "com", "us", "net", "org", "mobi" };
  }
}
