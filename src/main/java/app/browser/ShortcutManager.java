/*
 * Keeps the start page's shortcut entries, ranks them by use, links the visible ones to downloaded
 * icons, stores them in the record store "N" and draws them as a grid or a list. Each entry is an
 * Object[7] in the slots vector, indexed by the FIELD_ constants. Ranked entries are reordered by
 * use count through findInsertIndex and placeEntry, while fixed entries keep their index. Entries
 * in the first maxSlots positions get a catalog row through updateCatalog, icons pushed out of the
 * catalog go to the small recentEntries list, and urls that need an icon wait in iconQueue until
 * setIcon reports the result. load fills the slots from the store, or from built-in defaults when
 * it is empty, and save writes the whole state back.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single instance lives in the static field instance; it is built by cinitclone and handed out
 * by getInstance.
 */
public final class ShortcutManager
{

  static
  {
    // The instance is built during class loading, and its constructor and dataSource read
    // BrowserContext state, so BrowserContext must be ready first.
    Static.regClass(17);
    cinitclone();
  }

  public static ShortcutManager getInstance()
  {
    // A reset before a relaunch clears the instance and cannot build it before the browser exists;
    // the first use builds it again, as class loading did.
    if(instance==null)cinitclone();
    return instance;
  }

  /**
   * Screens shorter than 240 pixels get the two-column list layout; the rest get the 40 by 40
   * grid. Either way columns is 4 and maxSlots is 8.
   */
  private ShortcutManager()
  {
    if(BrowserContext.screenHeight<240)
    {
      // A list row is as tall as the font or the arrow icon, whichever is higher, plus 4 pixels;
      // for example a 14 pixel font and a 16 pixel icon give 20.
      int item_h=StringUtil.fontHeight(BrowserContext.defaultFont);
      Image arrowimg=ThemeStore.getIcon(50);
      int arrowh=arrowimg.getHeight();
      if(item_h<arrowh)item_h=arrowh;
      item_h+=4;
      layoutMode=LAYOUT_LIST;
      // Half the screen less 4 pixels and one space width; a 176 pixel screen with a 3 pixel space
      // gives 88-2-2-3 = 81.
      itemSize[0]=(short)(BrowserContext.screenWidth/2-2-2-StringUtil.charWidth(BrowserContext.defaultFont,' '));
      itemSize[1]=(short)item_h;
    }
    else
    {
      itemSize[0]=itemSize[1]=40;
      layoutMode=LAYOUT_GRID;
    }
    columns=4;
    visibleCount=columns;
    maxSlots=(byte)(columns<<1);

    RecordStore rs=null;
    try
    {
      // Icon caching needs more than 46080 free bytes in the store and the grid layout. If opening
      // or querying the store throws, cacheEnabled keeps its initial value true.
      rs=ThemeStore.openStore("N");
      cacheEnabled=rs.getSizeAvailable()>46080 && layoutMode==LAYOUT_GRID;
    }catch(Exception e){}
    finally
    {
      if(rs!=null)try{ThemeStore.closeStore(rs);}catch(Exception e){}
    }
    // catalog and recentEntries are created only here, so they stay null when caching is off.
    if(cacheEnabled)
    {
      catalog=new Vector(maxSlots);
      recentEntries=new Vector(RECENT_CAPACITY);
    }
    // The maxSlots null placeholders let load and addDefaultEntries use setElementAt on the
    // visible positions; positions past them are appended.
    slots=new Vector(MAX_ENTRIES);
    for(int i=0;i<maxSlots;++i)slots.addElement(null);
  }

  /**
   * State 0 is the empty-slot placeholder, 2 a fixed entry and any other value a ranked one; the
   * theme icon index depends on the layout, so a fixed entry gets 48 in the grid and 52 in the
   * list.
   */
  private Image getIcon(int state)
  {
    int index=0;
    switch(state)
    {
    case 2:
      index=(layoutMode==LAYOUT_GRID)?48:52;
      break;
    case 0:
      index=(layoutMode==LAYOUT_GRID)?47:50;
    break;
    default:
      index=(layoutMode==LAYOUT_GRID)?48:51;
    break;
    }
    return ThemeStore.getIcon(index);
  }

  private Object[] findEntry(String url)
  {
    Object[] entry=null;
    for(int i=0;i<slots.size();++i)
    {
      if((entry=(Object[])slots.elementAt(i))!=null)
        if(normalizeUrl(url).equals(normalizeUrl((String)entry[FIELD_URL])))return entry;

    }
    return null;
  }

  /**
   * Yields null for an empty slot; an index past the end of slots throws from Vector.elementAt.
   */
  private Object getSlotField(int slot, int field)
  {
    Object[] entry=getEntry(slot);
    if(entry!=null)return entry[field];
    return null;
  }

  // Returns the first free slot or the first ranked slot with a lower use count.
  private int findInsertIndex(Object[] record)
  {
    for(int i=0;i<slots.size();++i)
    {
      Object[] slot=(Object[])slots.elementAt(i);
      if(record==slot)
        return -1;
      else if(slot==null||
        ((((Byte)slot[FIELD_TYPE]).byteValue()==TYPE_NORMAL)&&
         ((((Integer)record[FIELD_CNT]).intValue()>=((Integer)slot[FIELD_CNT]).intValue()))))
         return i;
    }
    return -1;
  }

  // Puts the entry at newIndex and pushes the ranked entries behind it one slot down.
  private void placeEntry(Object[] entry,int newIndex)
  {
    Object [] slot=null;
    Object [] leaving=null;
    // An index equal to the size appends, so nothing is displaced and no shifting follows.
    if(newIndex==slots.size())
      slots.addElement(entry);
    else
    {
      slot=(Object[])slots.elementAt(newIndex);
      slots.setElementAt(entry,newIndex);
    }

    if(slot!=null)
    {
      int size=slots.size();
      // If the new entry went into the last index of a list with room, the displaced one is simply
      // appended; otherwise the shift loop below runs.
      if((newIndex+1)!=size || size>=MAX_ENTRIES)
      {
        for(int i=newIndex+1;i<size;++i)
        {
          Object[] tmp=(Object[])slots.elementAt(i);
          if(tmp==null)
          {
            slots.setElementAt(slot,i);
            break;
          }
          if(((Byte)tmp[FIELD_TYPE]).byteValue()==TYPE_NORMAL)
          {
            Object[] oldslot=slot;
            slot=tmp;
            // The entry written to index maxSlots has just left the visible range, so
            // updateCatalog may hand its catalog row to the new entry.
            if(i==this.maxSlots)leaving=oldslot;
            slots.setElementAt(oldslot,i);
            // When the entry moved up from a lower index, reaching its own old position ends the
            // shift, since that position now holds the entry that was above it.
            if(tmp==entry)break;
            // At the last index of a list with room the entry still being carried is appended,
            // growing the list by one.
            if((i==(size-1))&&size<MAX_ENTRIES)slots.addElement(slot);
          }
        }
      }
      else slots.addElement(slot);
    }
    updateCatalog(entry,newIndex,leaving);
  }

  // Links a visible entry to its icon in the catalog and sets the entry's icon state.
  private void updateCatalog(Object[] entry, int entryIdx, Object[] leaving)
  {
    int catIdx=-2;
    int state=STATE_NONE;
    if(entryIdx<maxSlots)
    {
      byte entryState=STATE_CACHED;
      String url=entry[FIELD_URL].toString();
      // A failed download is not retried: such an entry keeps state failed and gets no catalog
      // row.
      if(cacheEnabled&&(entry[FIELD_STATE]==null||(entryState=((Byte)entry[FIELD_STATE]).byteValue())!=STATE_FAILED))
      {
        if((catIdx=indexOfUrl(catalog,url))<0)
        {
          Object[] catEntry=null;
          int recentIdx=indexOfUrl(recentEntries,url);
          // An icon dropped from the catalog earlier is taken back from recentEntries with its
          // icon, so it needs no new download.
          if(recentIdx<0)
          {
            catEntry=new Object[]{null,null,url};
            // Only a fixed entry is queued at once; a ranked one keeps state none until
            // queueVisibleIcons.
            if(((Byte)entry[FIELD_TYPE]).byteValue()==TYPE_FIXED)
            {
              state=STATE_QUEUED;
              queueIcon(url);
            }
          }
          else
          {
            state=STATE_CACHED;
            catEntry=(Object[])recentEntries.elementAt(recentIdx);
            recentEntries.removeElementAt(recentIdx);
          }
          // The catalog holds at most maxSlots rows, so a full catalog must give up a row for the
          // new url.
          if(catalog.size()>=maxSlots)
          {
            // The leaving entry's row is reused when it has one; any download still queued for it
            // is removed first.
            if(leaving==null||((Integer)leaving[FIELD_IDX]).intValue()<0)
            {
              // reuse the first catalog entry that no visible slot points to
              for(int i=0;i<catalog.size();++i)
              {
                Object[] cache=(Object[])catalog.elementAt(i);
                boolean unused=true;
                for(int j=0;j<maxSlots;++j)
                {
                  Object[] slot=(Object[])slots.elementAt(j);
                  if(cache!=null&&slot!=null)
                    if(normalizeUrl((String)cache[CATALOG_URL]).equals(normalizeUrl((String)slot[FIELD_URL])))
                      unused=false;
                }
                if(unused)
                {
                  catIdx=i;
                  break;
                }
              }
            }
            else
            {
              catIdx=((Integer)leaving[FIELD_IDX]).intValue();
              if(((Byte)leaving[FIELD_STATE]).byteValue()==STATE_QUEUED)
                unqueueIcon(leaving[FIELD_URL].toString());
            }
            // A replaced row that holds an icon goes to recentEntries, which keeps the last
            // RECENT_CAPACITY such rows and drops the oldest one first.
            Object[] replaced=(Object[])catalog.elementAt(catIdx);
            if(replaced[CATALOG_ICON]!=null)
            {
              if(recentEntries.size()>=RECENT_CAPACITY)recentEntries.removeElementAt(0);
              recentEntries.addElement(replaced);
            }
            catalog.setElementAt(catEntry,catIdx);
          }
          else
          {
            catIdx=catalog.size();
            catalog.addElement(catEntry);
          }
        }
        else if(((Object[])catalog.elementAt(catIdx))[CATALOG_ICON]!=null)
        {
          state=STATE_CACHED;
        }
      }
      else if(entryState==STATE_FAILED)
      {
        state=STATE_FAILED;
      }
    }
    // Both fields are rewritten on every call, including for entries outside the visible range.
    entry[FIELD_IDX]=new Integer(catIdx);
    entry[FIELD_STATE]=new Byte((byte)state);
  }

  /**
   * Works on catalog and on recentEntries alike, since both hold three-element rows with the url
   * at CATALOG_URL; urls match after normalizeUrl.
   */
  private final static int indexOfUrl(Vector v,String url)
  {
    for(int i=0;i<v.size();++i)
    {
      String u=normalizeUrl(((Object[])v.elementAt(i))[CATALOG_URL].toString());
      if(normalizeUrl(url).equals(u))return i;
    }
    return -1;
  }

  /**
   * Runs from load when the store is empty. Entries fill consecutive slots from 0, and when
   * caching is on each gets a catalog row decoded from its embedded icon.
   */
  private void addDefaultEntries()
  {
    String[] defaults={
    "Getjar","http://m.uc.getjar.com",
    "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAMBQTFRFmOX5/vBs+uKm4qeqYmBi2na4xsrOubi6/fz8oAQD/PoK0WBnh4CLTVuyZarPtdlm/vez0Pf9l7/Z//Y59seE6cnJcZO34t7dbsvv9Nvh/KUi647KnLlb6ihnICAgqc2f+/3ctS0k9ubd/85Dt09ZyVYgoKKn9/b1/Pbxbnp61oR9qqytiLSI3+orz9zgK4fS+O3tlJeY/v3v/dwg7/Dv8fP5+vr6xJm8MjBNRUVF3urV6+npp8c/0N0dwt9D////WrhKzwAAAqBJREFUeNrUlNuSojAQhgFjEgJGQRQPgHIQhCgKKpJld3j/t9qgMjNVW7s1d1vTF5Cq/ujTH1pqv2jSNwHPs9ngaef2CiG0hUGYCA8+2/b+HawEkUU7VViGUYFy80RNFEPhzU1KzaYHkyzLIs3SfFWNqjg2zcPhdKIxEtxCMsyFmfQRM98fJHay9AXI6OknISQ9zVGbU6OdjyrJxC9Q22U487Xlzo8SRg/EmR8JpWhPpRbWI8Og+RPEkW/tfdXPVn60ZyLg29uRbCizqWGM6pEkLeAL1NSs9LUgyNQuokPGm4OzoLFNJWnUcQuIezC6DXbWzVe1RDcP5Dg+/qJp3JiLRQdK5kdE1boGgSJAnIJcOZLjhvIYo1wa1aZhMPsDFH34uw7Ua4ByaM45j9sG5jm85QXslRn4vQ1aBADQ9RSAVLSa2Ne2RTWreq2D5dMCcb42jW03TXN96IExrgCHX7sUMLV7EFdVkiRVgv+kqurT7bERQuLSiGf3aRUoSvC6MnYBQLw891qzmBWC08W7bSdhKMthqOBH0trzgH7vtWbFhm02m8OhYHhykbdlWU5CC4sJpIBzHejsBcbF2HkbO46js+1U3irhytpOQuUGOEjv9/Wd8+YJFvp4PHZc10njCenyhitZli1Y1/V9OFzrnseuD2V08KPczlw3B/qEkOk0XK0u06nMPI/PhuuhqLOwnyCfrZdL17V5BxKBrS6EhMjzvPtwHdW8fo84dN2hqwmwnHbgI6J15aJlUaHQ81mjAM9r19WWAmy7kJeL4MKgFbnBXecAoNfAC45gN/KCF2KOImZXp9I5RHKv5gz3yhQvi7s/s5zIXefnp8wc6BB/bAr8sE8SK+FLRFz9e6VsFfz33fPZhcv3E/5e+/E/gb8FGACd8BtUylUbfwAAAABJRU5ErkJggg==",
    "1",
    "1",
    "Facebook",
    "http://m.facebook.com",
    "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAKJQTFRFl6fIjJ3CXneroK7NgJS8rLnTiZvBmanJR2Oe7O/1xc7ho7HO2N7qmKfIoK/NqrfSX3irQF2aUm2k6OvzmqnKz9bmvsjdytLjl6bI0djnrbrUsr7W8PL4wcreb4azlaXHfJC6VG6la4KyusXb/f3+fpK709ro5uryorDOSWWfusTbk6PGw83f8PH39Pb5vMfcu8Xb8fP49vf6YnqtO1mY////1PUXWwAAALdJREFUeNpiMCUSMAy8QlZFE+xAiB9FoagJbiCOrFAEj0J5ZIUMeBQy4lWoqcoGBIKEFHLIqoCFOQgpFIOGBSGFQqZEKlQACRnxEXYjC0qIEVLISD2F/DzqICFhHh41/Aq54ClGmFiFksQq1KKur7WJVchAJ4UaAkxIACzID+UISCAr5DZGBuzgfAnj8dJWoTQehVLICg3lcCpU0kUpUvT0+ZjhQJkTCHTATD4DmUFT7A0LhQABBgB2qSz/+RZT+AAAAABJRU5ErkJggg==",
    "1",
    "1"};
    int idx=0;
    int counter=0;
    int newpage=0;
    // each default is title, url, base64 icon, type, connect type
    for(int i=0;i<defaults.length;i+=5)
    {
      // A record with an empty title is skipped but still advances idx, leaving that slot null.
      if(StringUtil.isNotEmpty(defaults[i]))
      {
        Object[] entry=new Object[7];
        byte type=(byte)StringUtil.parseInt(defaults[i+3]);
        if(type==TYPE_FIXED)
        {
          // A fixed default beyond the first row of columns makes the grid show its second row.
          if(idx>=columns)newpage=1;
          ++counter;
        }
        // catalog.size() is read before the row for this entry is added below, so the index points
        // at that row; -1 when caching is off.
        entry[FIELD_IDX]=new Integer(cacheEnabled?catalog.size():-1);
        entry[FIELD_STATE]=new Byte(STATE_CACHED);
        entry[FIELD_TYPE]=new Byte(type);
        entry[FIELD_CNT]=new Integer(1);
        entry[FIELD_TITLE]=defaults[i];
        entry[FIELD_URL]=defaults[i+1];
        entry[FIELD_FLAGS]=new Byte((byte)StringUtil.parseInt(defaults[i+4]));
        slots.setElementAt(entry,idx);

        if(cacheEnabled)
        {
          Object[] cache=new Object[]{decodeIcon(defaults[i+2]),null,defaults[i+1]};
          catalog.addElement(cache);
        }
      }
      ++idx;
    }
    // The grid shows two rows when there are at least 4 fixed defaults or a fixed one past the
    // first row; the two records listed here fill slots 0 and 1, so newpage stays 0 and
    // visibleCount is left as it is.
    if((layoutMode==LAYOUT_GRID)&&(counter>=4||newpage!=0))visibleCount=maxSlots;
  }

  /**
   * Any decoding failure yields null, so the catalog row has no icon and the placeholder is drawn
   * instead.
   */
  private static byte[] decodeIcon(String icon64)
  {
    byte[]icon=null;
    try {
      icon=StringUtil.base64Decode(icon64.toCharArray());
    } catch (Exception e) {return null; }
    return icon;
  }

  // Lower-cases the url and strips a trailing slash, the port 80 and the scheme.
  private static String normalizeUrl(String url)
  {
    String s=url.trim().toLowerCase();
    if(s.endsWith("/"))s=s.substring(0,s.length()-1);
    int index;
    if((index=s.indexOf(":80"))>0&&(index+3==s.length()||s.charAt(index+3)=='/'))
      s=s.substring(0,index)+s.substring(index+3);
    if((index=s.indexOf("http://"))==0)
      return s.substring(index+"http://".length());
    if((index=s.toLowerCase().indexOf("https://"))==0)
      return s.substring(index+"https://".length());
    return s;
  }

  /**
   * Clears the slot and moves each later ranked entry into the last vacated position, leaving
   * fixed entries where they are and stopping at the first null. With [A ranked, B fixed, C
   * ranked] removing 0 gives [C, B, null].
   */
  private void removeEntry(int index,boolean delete,Object[] leaving)
  {
    Object[] record=(Object[])slots.elementAt(index);
    // Only a real deletion drops the pending download; updateEntry passes false because the url
    // lives on in another entry.
    if(delete)unqueueIcon((String)record[FIELD_URL]);
    slots.setElementAt(null,index);
    int newIndex=index;
    int i=index+1;
    for(Object[] slot=null;i<slots.size();++i)
    {
      if((slot=(Object[])slots.elementAt(i))==null)break;
      if(((Byte)slot[FIELD_TYPE]).byteValue()==TYPE_NORMAL)
      {
        slots.setElementAt(slot,newIndex);
        newIndex=i;
        if(i==maxSlots)
        {
          // The entry from index maxSlots now stands at its first index, inside the visible range,
          // and takes over the row of the entry that left.
          updateCatalog(slot,slots.indexOf(slot),(leaving!=null)?leaving:record);
        }
      }
    }
    // The last entry moved still also sits at its old index, so that copy is cleared.
    if(newIndex!=index)slots.setElementAt(null,newIndex);
  }

  /**
   * One menu row per visible slot, numbered from 1, with an empty title for an empty slot; only
   * the first row gets the value 1 in its int array.
   */
  public final void buildMenu()
  {
    Vector browseMenu=new Vector(visibleCount);
    for(int i=0;i<visibleCount;++i)
      browseMenu.addElement(new Object[]{
        (i+1)+". "+StringUtil.nonNull(getTitle(i)),
        null,
        new int[]{i==0?1:0}
      });
    Screen.showMenu(browseMenu,16);
  }

  /**
   * Takes the bookmark selected on the current bookmark screen and puts it in the slot, skipping
   * nodes with flag 2. Flag 16 on the node gives connection type 1, otherwise 0.
   */
  public final void assignSelectedNode(int index)
  {
    BrowserContext context;
    Node node;
    if((node=((BookmarkScreen)(context=BrowserContext.current()).currentScreen().currentItemResolved().notifier).getSelected())!=null
       &&!StringUtil.hasFlag(node.flags,2))
    {
      byte connType=(byte)(StringUtil.hasFlag(node.flags,16)?1:0);
      boolean done;
      // An empty slot gets a new fixed entry; a filled one is edited. Both return false for a url
      // another fixed entry already uses, and the message is then shown.
      if(slots.elementAt(index)==null)done=addNewEntry(index,node.label,node.text,connType);
      else done=updateEntry(index,node.label,node.text,connType);
      if(!done)context.showMessage(WebClient.bookmarkEditLabels[4]);
    }
  }

  /**
   * The grid shows the theme's row count times 4 slots, so 2 rows give 8; the list always shows
   * LIST_VISIBLE_COUNT.
   */
  public final void updateSlotCount(boolean animate)
  {
    visibleCount=isLargeLayout()? ((byte)(ThemeStore.shortcutRows*columns)):LIST_VISIBLE_COUNT;
    if(animate&&isLargeLayout()){
      BrowserContext.current().relayoutFlag=1;
    }
  }

  public final boolean isLargeLayout()
  {
    return layoutMode==LAYOUT_GRID;
  }

  // Queues icon downloads for visible entries that have no icon state yet.
  public final void queueVisibleIcons()
  {
    for(int i=0;i<visibleCount;++i)
    {
      Object[] slot=(Object[])slots.elementAt(i);
      if(cacheEnabled&&slot!=null&&((Byte)slot[FIELD_TYPE]).byteValue()!=TYPE_EMPTY
         &&((Byte)slot[FIELD_STATE]).byteValue()==STATE_NONE)
      {
        String url=(String)slot[FIELD_URL];
        if(indexOfUrl(catalog,url)<0)updateCatalog(slot,i,null);
        slot[FIELD_STATE]=new Byte(STATE_QUEUED);
        queueIcon(slot[FIELD_URL].toString());
      }
    }
  }

  /**
   * Reads the store in the order save writes it: a byte catalog count, then per row a UTF url, an
   * int icon length and the icon bytes; then a byte slot count, a long save time, one record per
   * slot and a trailing byte saveVersion. A second call returns at once.
   */
  public final void load()
  {
    if(loaded)return;
    DataInputStream dis=null;
    ByteArrayInputStream bais=null;
    try
    {
      byte[] b=ThemeStore.readStore("N");
      if(b!=null&&b.length>0)
      {
        bais=new ByteArrayInputStream(b);
        dis=new DataInputStream(bais);
        byte recordCount=dis.readByte();

        for(int i=0;i<recordCount;++i)
        {
          Object[] record=new Object[3];
          int iconSize=-1;
          byte[] icon=null;

          record[CATALOG_URL]=dis.readUTF();
          if((iconSize=dis.readInt())>0){
            icon=new byte[iconSize];
            dis.read(icon);
            record[CATALOG_ICON]=icon;
          }
          // Rows are read even with caching off so the stream advances, but they are only kept
          // when caching is on.
          if(cacheEnabled)catalog.addElement(record);
        }

        byte recordsInStore=dis.readByte();
        lastSaveTime=dis.readLong();
        // Whole days since the last save. When at least one has passed the save time becomes now,
        // so the next load does not apply the same days again.
        int lastUpdateDays=(int)((System.currentTimeMillis()-lastSaveTime)/UPDATE_INTERVAL);
        lastSaveTime=(lastUpdateDays>0)?System.currentTimeMillis():lastSaveTime;
        int activeCount=0;
        for(int i=0;i<recordsInStore;++i)
        {
          Object[] record=null;
          int catalogId=-1;
          // EMPTY_SLOT marks a slot that was empty; it leaves record null.
          if((catalogId=dis.readInt())!=EMPTY_SLOT)
          {
            record=new Object[7];
            record[FIELD_IDX]=new Integer(catalogId);

            byte state=dis.readByte();
            // A stored state other than failed is reset to none when the entry has no catalog
            // icon, so queueVisibleIcons queues a download again.
            if(cacheEnabled&&(state!=STATE_FAILED)&&(catalogId<0||(((Object[])catalog.elementAt(catalogId))[CATALOG_ICON]==null)))
              state=STATE_NONE;
            record[FIELD_STATE]=new Byte(state);

            byte type=dis.readByte();
            if (type==TYPE_FIXED)
            {
              activeCount++;
              // A fixed entry at index 4 or later adds columns extra, so one such entry alone
              // brings activeCount to the row width. For example a single fixed entry at index 5
              // gives 1+4 = 5, and the grid shows both rows.
              if (i>=4) activeCount+=columns;
            }
            record[FIELD_TYPE]=new Byte(type);

            int cnt=dis.readInt();
            // Counts of the first 20 positions decay by integer division, so 100 after 3 days
            // becomes 99, 98, then 97.
            if(i<20)
            {
              // use counts lose 1% for every day since the last save
              for(int times=0;times<lastUpdateDays;++times)cnt=cnt*99/100;
            }
            else
            {
              // Positions 20 to 24 are capped at 5, 3, 2, 1 and 0 respectively.
              int max=i==20?5:24-i;
              cnt=(cnt<max)?cnt:max;
            }
            record[FIELD_CNT]=new Integer(cnt);
            record[FIELD_TITLE]=dis.readUTF();
            record[FIELD_URL]=dis.readUTF();
            record[FIELD_FLAGS]=new Byte(dis.readByte());
          }
          // The first maxSlots records fill the placeholder positions and the rest are appended,
          // so every record keeps its stored index.
          if(i<maxSlots)slots.setElementAt(record,i);
          else
          {
            slots.addElement(record);
          }
        }
        visibleCount=(layoutMode==LAYOUT_LIST)? LIST_VISIBLE_COUNT :
          ((activeCount>=columns)?maxSlots:columns);
      }
      // A negative row count means none is set yet, so it is derived from the slot count, 8 giving
      // 2; otherwise the stored row count decides visibleCount.
      if(ThemeStore.shortcutRows<0)ThemeStore.shortcutRows=(byte)(visibleCount/columns);
      else updateSlotCount(false);

      if(b==null||b.length==0)addDefaultEntries();

      // dis is null when the store was empty, so saveVersion stays at its initial 1.
      if(dis!=null)saveVersion=dis.readByte();
      // Each load raises saveVersion by one until it passes STORE_VERSION; a stored 5 becomes 6
      // and a stored 6 stays 6.
      saveVersion=(saveVersion>STORE_VERSION)?saveVersion:(byte)(saveVersion+1);
    }
    catch(Exception e)
    {
    }
    finally
    {
      if(dis!=null)try{dis.close();}catch(Exception e1){}
      if(bais!=null)try{bais.close();}catch(Exception e2){}
    }
    // Set even after an exception, so a read that failed part way is not tried again and keeps
    // whatever was read.
    loaded=true;
  }

  /**
   * Rewrites the whole record in the layout load reads. An exception before saveStoreData means
   * nothing is written, and it is not reported.
   */
  public final void save()
  {
    ByteArrayOutputStream baos=null;
    DataOutputStream dos=null;
    try{
      baos=new ByteArrayOutputStream();
      dos=new DataOutputStream(baos);
      // Writes a catalog count of 0 when caching is off, matching the rows load would skip.
      int catalogSize=(catalog==null)?0:catalog.size();
      catalogSize=cacheEnabled?catalogSize:0;
      dos.writeByte(catalogSize);
      if(cacheEnabled)
      {
        for(int i=0;i<catalogSize;++i)
        {
          Object[] record=(Object[])catalog.elementAt(i);
          dos.writeUTF(record[CATALOG_URL].toString());
          byte[] icon=(byte[])record[CATALOG_ICON];
          dos.writeInt((icon==null)?0:icon.length);
          if(icon!=null)dos.write(icon);
        }
      }

      // Counts are written as single bytes; MAX_ENTRIES keeps them small enough.
      dos.writeByte(slots.size());
      // A zero save time, as before any load, is replaced by the current time.
      dos.writeLong((lastSaveTime==0)?System.currentTimeMillis():lastSaveTime);
      for(int i=0;i<slots.size();++i)
      {
        final Object[] record;
        if((record=(Object[])slots.elementAt(i))!=null)
        {
          dos.writeInt(((Integer)record[FIELD_IDX]).intValue());
          dos.writeByte(((Byte)record[FIELD_STATE]).byteValue());
          dos.writeByte(((Byte)record[FIELD_TYPE]).byteValue());
          dos.writeInt(((Integer)record[FIELD_CNT]).intValue());
          dos.writeUTF(record[FIELD_TITLE].toString());
          dos.writeUTF(record[FIELD_URL].toString());
          dos.writeByte(((Byte)record[FIELD_FLAGS]).byteValue());
        }
        else
          dos.writeInt(EMPTY_SLOT);
      }
      dos.writeByte(saveVersion);
      ThemeStore.saveStoreData("N",baos.toByteArray());
    }
    catch(Exception e)
    {
    }
    finally
    {
      if(dos!=null)try{dos.close();}catch(Exception e2){}
      if(baos!=null)try{baos.close();}catch(Exception e2){}
    }
  }

  private Object[] getEntry(int index)
  {
    return (Object[])slots.elementAt(index);
  }

  public final String getTitle(int index)
  {
    return (String)getSlotField(index,FIELD_TITLE);
  }

  /**
   * An empty slot reads as TYPE_EMPTY, so callers need no null check.
   */
  public final byte getType(int index)
  {
    Object obj=getSlotField(index,FIELD_TYPE);
    return (obj==null)?TYPE_EMPTY:((Byte)obj).byteValue();
  }

  public final String getUrl(int index)
  {
    return (String)getSlotField(index,FIELD_URL);
  }

  /**
   * An empty slot has flags 0.
   */
  public final byte getFlags(int index)
  {
    Object obj=getSlotField(index,FIELD_FLAGS);
    return (obj==null)?((byte)0):((Byte)obj).byteValue();
  }

  /**
   * While saveVersion is at most STORE_VERSION, the first ranked entry picked shows one message
   * per instance, chosen between two labels by useAlternateText.
   */
  public final void selectEntry(int index)
  {
    Object[] slot=(Object[])slots.elementAt(index);
    if(saveVersion<=STORE_VERSION&&!warned&&slot!=null&&((Byte)slot[FIELD_TYPE]).byteValue()==TYPE_NORMAL)
    {
      if(BrowserContext.useAlternateText())BrowserContext.current().showMessage(WebClient.dialogLabels[129]);
      else BrowserContext.current().showMessage(WebClient.dialogLabels[128]);
      warned=true;
    }
    queueVisibleIcons();
  }

  /**
   * Records a use of the entry through addEntry, which finds it by url and raises its count; a
   * fixed entry is not moved by that.
   */
  public final void launchEntry(int index)
  {
    Object[] slot=(Object[])slots.elementAt(index);
    addEntry((String)slot[FIELD_TITLE],(String)slot[FIELD_URL],((Byte)slot[FIELD_FLAGS]).byteValue());
  }

  /**
   * Refuses a url already present after normalizeUrl. The new entry is fixed with count 0;
   * placeEntry and updateCatalog fill its catalog index and state, and the result is saved at
   * once.
   */
  private boolean addNewEntry(int index,String title,String url,byte flags)
  {
    if(findEntry(url)!=null)return false;
    Object[] entry=new Object[7];
    entry[FIELD_IDX]=null;
    entry[FIELD_STATE]=null;
    entry[FIELD_TYPE]=new Byte(TYPE_FIXED);
    entry[FIELD_CNT]=new Integer(0);
    entry[FIELD_TITLE]=title;
    entry[FIELD_URL]=url;
    entry[FIELD_FLAGS]=new Byte(flags);
    placeEntry(entry, index);
    save();
    return true;
  }

  /**
   * Records a visit. A known url gets its count raised and, when ranked, may move ahead of lower
   * counts; an unknown one becomes a ranked entry with count 1 while fewer than MAX_ENTRIES slots
   * hold entries. Nothing is saved here.
   */
  public final void addEntry(String title, String url,byte connType)
  {
    Object[] entry=findEntry(url);
    if(title==null)title="";
    if(entry==null)
    {
      int active=0;
      for(int i=0;i<slots.size();++i)
      {
        Object[] slot;
        if((slot=getEntry(i))!=null&&((Byte)slot[FIELD_TYPE]).byteValue()!=TYPE_EMPTY)++active;
      }
      if(active<MAX_ENTRIES)
      {
        entry=new Object[7];
        entry[FIELD_IDX]=null;
        entry[FIELD_STATE]=null;
        entry[FIELD_TYPE]=new Byte(TYPE_NORMAL);
        entry[FIELD_CNT]=new Integer(1);
        entry[FIELD_TITLE]=title;
        entry[FIELD_URL]=url;
        entry[FIELD_FLAGS]=new Byte(connType);
        int newIndex=findInsertIndex(entry);
        // -1 means no free or lower-ranked slot, so the new entry goes to the end.
        placeEntry(entry,(newIndex>=0)?newIndex:slots.size());
      }
    }else{
      entry[FIELD_CNT]=new Integer(((Integer)entry[FIELD_CNT]).intValue()+1);
      int newIndex;
      // A fixed entry keeps its index; for a ranked one -1 means it is already ahead of all lower
      // counts.
      if(((Byte)entry[FIELD_TYPE]).byteValue()==TYPE_NORMAL&&(newIndex=findInsertIndex(entry))>=0)
      {
        placeEntry(entry,newIndex);
      }
    }
  }

  /**
   * Edits the filled slot at index. Title and flags are always replaced and the result saved; only
   * a changed url moves entries.
   */
  private boolean updateEntry(int index,String title,String url,byte flags)
  {
    Object[] slot=getEntry(index);
    if(StringUtil.isNotEmpty(url))
    {
      url=url.trim();
      if(!slot[FIELD_URL].equals(url))
      {
        Object[] duplicate=null;
        // A url held by a ranked entry elsewhere moves that entry into this slot as fixed and
        // closes the gap it left. The edited entry is dropped and passed as leaving, so its
        // catalog row can go to whatever moves into view.
        if((duplicate=findEntry(url))!=null&&duplicate!=slot)
        {
          // A url already held by another fixed entry is refused.
          if(((Byte)duplicate[FIELD_TYPE]).byteValue()==TYPE_FIXED) return false;
          int oldIdx=slots.indexOf(duplicate);
          duplicate[FIELD_TYPE]=new Byte(TYPE_FIXED);
          slots.setElementAt(duplicate,index);
          removeEntry(oldIdx,false,slot);
          slot=duplicate;
        }else{
          // Otherwise the entry keeps its slot, becomes fixed with count 0 and state none, and its
          // old download is unqueued.
          slot[FIELD_TYPE]=new Byte(TYPE_FIXED);
          unqueueIcon((String)slot[FIELD_URL]);
          slot[FIELD_URL]=url;
          slot[FIELD_STATE]=new Byte(STATE_NONE);
          slot[FIELD_CNT]=new Integer(0);
          // The slot is emptied before placeEntry so nothing is pushed down and only the catalog
          // link is refreshed.
          slots.setElementAt(null,index);
          placeEntry(slot,index);
        }
      }
    }
    slot[FIELD_FLAGS]=new Byte(flags);
    slot[FIELD_TITLE]=title;
    save();
    return true;
  }

  /**
   * Unqueues the entry's download and moves later ranked entries up; nothing is saved here.
   */
  public final void deleteEntry(int index)
  {
    removeEntry(index,true,null);
  }

  /**
   * A fixed entry keeps its index when ranked entries are reordered; nothing is saved here.
   */
  public final void stickEntry(int index)
  {
    Object[] slot=(Object[])slots.elementAt(index);
    slot[FIELD_TYPE]=new Byte(TYPE_FIXED);
  }

  /**
   * Makes the entry ranked again and moves it to its place by count. If findInsertIndex finds a
   * free or lower slot ahead, placeEntry moves it there and the old copy is cleared.
   */
  public final void unstickEntry(int index)
  {
    Object[] slot=(Object[])slots.elementAt(index);
    slot[FIELD_TYPE]=new Byte(TYPE_NORMAL);
    int newIndex=-1;
    // With no place ahead, later ranked entries with higher counts move up past it. For [X count
    // 2, F fixed, Y count 5, Z count 1] unsticking X gives [Y, F, X, Z].
    if((newIndex=findInsertIndex(slot))<0)
    {
      // move ranked entries with a higher use count up over this one
      boolean updated=false;
      int count=((Integer)slot[FIELD_CNT]).intValue();
      int target=index;
      for(int i=index+1;i<slots.size();++i)
      {
        Object[] next=(Object[])slots.elementAt(i);
        if(next==null)break;
        if(((Byte)next[FIELD_TYPE]).byteValue()==TYPE_NORMAL)
        {
          if(((Integer)next[FIELD_CNT]).intValue()<=count)break;
          slots.setElementAt(next,target);
          target=i;
          updated=true;
          // As in removeEntry, the entry from index maxSlots takes the unstuck entry's row.
          if(i==maxSlots)updateCatalog(next,slots.indexOf(next),slot);
        }
      }
      if(updated)slots.setElementAt(slot,target);
    }
    else
    {
      placeEntry(slot,newIndex);
      // When the target slot was free, placeEntry shifted nothing, so the entry still also sits at
      // its old index.
      if(getEntry(index)==slot)slots.setElementAt(null,index);
    }
  }

  /**
   * Receives a download result for a url matched through normalizeUrl; nothing happens for a url
   * without a catalog row.
   */
  public final void setIcon(String url, byte[] iconData, byte state)
  {
    int cacheIdx=indexOfUrl(catalog,url);
    if(cacheIdx>=0)
    {
      // The icon is stored only for the cached state, while the entry records any state. An entry
      // deleted or given another url since the request has none to record.
      if(state==STATE_CACHED)
      {
        ((Object[])catalog.elementAt(cacheIdx))[CATALOG_ICON]=iconData;
      }
      Object[] entry=findEntry(url);
      if(entry!=null)entry[FIELD_STATE]=new Byte(state);
    }
  }

  /**
   * Builds the add or edit page: title and url fields, prefilled in edit mode, then bookmarks
   * without flag 1 and history nodes as options whose pick fills the fields through fillEntryForm,
   * then the connection type and slot index that parseEntryForm reads back. With entryIndex -1
   * only the title is shown.
   */
  public final void showEntryForm(int entryIndex,int actionType)
  {
    BrowserContext context=BrowserContext.current();
    Screen screen=new Screen(context,actionType==ENTRY_MODE_NEW?(byte)10:(byte)11);
    // Save (browser action 10) hands the form to parseEntryForm; Back (12) closes it.
    screen.setActions(new TaggedCommand(WebClient.commandLabels[2],(short)10),new TaggedCommand(WebClient.commandLabels[7],(short)12));
    PageBuilder card=PageBuilder.create();
    card.layoutFlags |= 1;
    card.printFlags |= 2;
    card.setStateBit(15);
    card.setTitleString(actionType==ENTRY_MODE_NEW?WebClient.menuText[77]:WebClient.menuText[78]);
    card.beginBody();
    int fieldHeight=StringUtil.fontHeight(card.font)+4;
    int fieldWidth=card.width-6;
    card.beginBlock();
    if(entryIndex!=-1)
    {
      byte[] value=null;
      // -1 stays in new mode and is read back by parseEntryForm as automatic connection choice.
      byte connType=-1;
      {
        card.beginBlock();
        card.appendChars(WebClient.bookmarkEditLabels[0].toCharArray());
        card.beginBlock();
        byte[] name="navTitle".getBytes();
        // In new mode value stays null, so both text fields start empty.
        if(actionType==ENTRY_MODE_EDIT)value=StringUtil.toBytes(getTitle(entryIndex));
        card.addField(0,new String(name),new String(name),StringUtil.decodeBytes(value),card.font,1,1024,-1,1,0,false);
        card.closeNode();
      }
      {
        card.beginBlock();
        card.appendChars(WebClient.bookmarkEditLabels[1].toCharArray());
        card.beginBlock();
        byte[] name="navUrl".getBytes();
        if(actionType==ENTRY_MODE_EDIT)value=StringUtil.toBytes(getUrl(entryIndex));
        card.addField(0,new String(name),new String(name),StringUtil.decodeBytes(value),card.font,1,1024,-1,1,0,false);
        card.closeNode();
      }
      {
        Vector allBookmarks=BookmarkScreen.entries;
        int maxEntries=allBookmarks.size();
        BrowserContext.current().getSyncManager();
        SyncManager.drawBadge(card,WebClient.bookmarkEditLabels[2],1);
        for(int i=0;i<maxEntries;++i)
        {
          if(!StringUtil.hasFlag(((Node)allBookmarks.elementAt(i)).flags,1))
          {
            writeIndexItem(card,PAGE_BOOKMARKS,i);
          }
        }
        card.commit(false, -1);
      }
      {
        BrowserContext.current().getSyncManager();
        SyncManager.drawBadge(card,WebClient.bookmarkEditLabels[3],1);
        int maxEntries=BrowserContext.historyNodes.size();
        for(int i=0;i<maxEntries;++i)
        {
          writeIndexItem(card,PAGE_HISTORY,i);
        }
        card.commit(false, -1);
      }
      if(actionType==ENTRY_MODE_EDIT)connType=getFlags(entryIndex);
      card.addField(0,"navConnectType","navConnectType",String.valueOf(connType));
      card.addField(0,"navIndex","navIndex",String.valueOf(entryIndex));
      card.closeNode();
    }
    card.endDocument();
    screen.pushItem(card);
    context.pushScreen(screen);
    context.repaint();
  }

  /**
   * Fields come as names in row 0 and values in row 1. An empty title or url returns -1, a
   * duplicate url refused by addNewEntry or updateEntry returns -2, and success returns 0.
   */
  public final int parseEntryForm(PageBuilder card,int entryMode)
  {
    String[][] recordData=card.collectFields();
    String navTitle=null;
    String navUrl=null;
    int entryIndex=-1;
    byte connType=0;
    for(int element=0;element<recordData[0].length;++element)
    {
      if(recordData[0][element].equals("navTitle"))
        if(recordData[1][element].trim().equals(""))return -1;
        else navTitle=recordData[1][element];
      if(recordData[0][element].equals("navUrl"))
        if(recordData[1][element].trim().equals(""))return -1;
        else navUrl=recordData[1][element];
      if(recordData[0][element].equals("navConnectType"))
      {
        connType=Byte.parseByte(recordData[1][element]);
        // Automatic type becomes 1 for urls UrlUtil.isSpecialUrl accepts. navUrl is only known
        // here if its field came earlier; showEntryForm adds it before navConnectType.
        if(connType==CONN_AUTO)
          connType=(byte)(UrlUtil.isSpecialUrl(navUrl)?1:0);
      }
      if(recordData[0][element].equals("navIndex"))entryIndex=Integer.parseInt(recordData[1][element]);
    }
    switch(entryMode)
    {
    case ENTRY_MODE_NEW:
      if(!addNewEntry(entryIndex,navTitle,navUrl,connType))return -2;
      break;
    case ENTRY_MODE_EDIT:
      if(!updateEntry(entryIndex,navTitle,navUrl,connType))return -2;
      break;
    }
    return 0;
  }

  /**
   * Draws one cell at the position and size taken from base. An entry with catalog icon bytes
   * shows that image, an entry without shows the placeholder for its type, and an empty slot, or
   * one whose catalog index is unset, shows the empty placeholder.
   */
  public final boolean paintShortcut(ClipPainter painter,byte[] base,PageBuilder card,Object data)
  {
    painter.pushState();
    int xOffset=Chunk.getFirst(base,1);
    int yOffset=Chunk.getSecond(base,1);
    int width=Chunk.getFirst(base,5);
    int height=Chunk.getSecond(base,5);
    int index=((Integer)data).intValue();
    byte mode=layoutMode;
    byte type=getType(index);
    Object catIdxObj;
    Image icon;
    if((catIdxObj=getSlotField(index,FIELD_IDX))!=null)
    {
      int catIdx=((Integer)catIdxObj).intValue();
      byte slotType=getType(index);
      if(catIdx>=0)
      {
        byte[] iconData;
        // A catalog index is used only when caching is on; otherwise the placeholder is drawn.
        if((iconData=cacheEnabled?(byte[])((Object[])catalog.elementAt(catIdx))[CATALOG_ICON]:null)==null)
          icon=getIcon(slotType==TYPE_NORMAL?1:2);
        else
          icon=StringUtil.createImage(iconData,iconData.length);
      }
      else
      {
        icon=getIcon(slotType==TYPE_NORMAL?1:2);
      }
    }
    else
    {
      icon=getIcon(0);
    }
    Image pin=ThemeStore.getIcon(49);
    if(mode==LAYOUT_GRID)
    {
      // iconPadding, set by paintGrid, centres the icon in the frame; a fixed entry gets the pin
      // drawn over its top right corner.
      painter.drawImage(icon,xOffset+iconPadding,yOffset+iconPadding,Graphics.TOP|Graphics.LEFT);
      if(type==TYPE_FIXED)
        painter.drawImage(pin,xOffset+iconPadding+icon.getWidth()-pin.getWidth(),yOffset+iconPadding,Graphics.TOP|Graphics.LEFT);
      if(BrowserContext.useImageFrames())
      {
        painter.drawImage(ThemeStore.getIcon(46),xOffset,yOffset,Graphics.TOP|Graphics.LEFT);
      }
      else
      {
        painter.setColor(10270158);
        painter.drawFrame(xOffset+1,yOffset+1,44,44,1,true);
      }
    }
    else if(mode==LAYOUT_LIST)
    {
      String title=getTitle(index);
      switch(type)
      {
      case TYPE_NORMAL:
        icon=ThemeStore.getIcon(51);
        break;
      case TYPE_FIXED:
        icon=ThemeStore.getIcon(52);
        break;
      case TYPE_EMPTY:
        icon=ThemeStore.getIcon(50);
        break;
      }
      byte font=card.font;
      painter.pushState();
      int left=xOffset;
      int top=yOffset;
      int w=width;
      int h=height;
      painter.setColor(ThemeStore.palette[307]);
      painter.drawRect(left,top,w-1,h-1);
      left++;
      top++;
      w-=2;
      h-=2;
      painter.fillSegments(ThemeStore.palette,left,top,w,h,true,304,3);
      // Centres the icon vertically; a 20 pixel row and a 16 pixel icon leave 2 pixels above.
      int iconTop=(h-icon.getHeight())/2;
      left+=2;
      painter.drawImage(icon,left,top+iconTop,Graphics.TOP|Graphics.LEFT);
      if(StringUtil.isNotEmpty(title))
      {
        // The title gets the width left after the icon and 6 pixels of spacing.
        String label=StringUtil.truncate(title,w-icon.getWidth()-6,font,"");
        int textLeft=left+icon.getWidth()+2;
        int textTop=yOffset+(h-StringUtil.fontHeight(font)+1)/2+1;
        painter.setFontPreset(font);
        painter.setColor(ThemeStore.palette[303]);
        painter.drawText(label,textLeft,textTop,Graphics.TOP|Graphics.LEFT);
      }
      painter.popState();
    }
    painter.popState();
    return true;
  }

  /**
   * A fixed entry first counts a use through launchEntry and then opens like a ranked one;
   * addEntry does not move a fixed entry, so index still names it. An empty slot opens the form
   * for a new entry.
   */
  public final int activateSlot(Object data)
  {
    int index=((Integer)data).intValue();
    byte type;
    switch(type=getType(index))
    {
    case TYPE_FIXED:
      launchEntry(index);
      // a fixed entry is then opened like a ranked one
    case TYPE_NORMAL:
      UsageStats.recordVisit(getUrl(index),(byte)(index+1),type);
      selectEntry(index);
      // The source code passed to openUrl is 6 for a ranked entry and 7 for a fixed one.
      BrowserContext.current().openUrl(getUrl(index),getFlags(index),type==TYPE_NORMAL?6:7,BrowserContext.current().currentScreen());
      break;
    case TYPE_EMPTY:
      instance.showEntryForm(index,ENTRY_MODE_NEW);
      break;
    }
    return 0;
  }

  /**
   * Fills the form's title, url and connection type from the history or bookmark node picked; data
   * holds the source and the index, as writeIndexItem stores them.
   */
  public static int fillEntryForm(PageBuilder card,Object data)
  {
    int srcType=((Integer)((Object[])data)[0]).intValue();
    int index=((Integer)((Object[])data)[1]).intValue();
    Node entry=null;
    byte type=0;
    switch(srcType)
    {
    case PAGE_HISTORY:
      entry=(Node)BrowserContext.historyNodes.elementAt(index);
      // A history node's flags are used as the connection type itself, while a bookmark gets 1
      // only when flag 16 is set.
      type=entry.flags;
      break;
    case PAGE_BOOKMARKS:
      entry=(Node)BookmarkScreen.entries.elementAt(index);
      type=(byte)(StringUtil.hasFlag(entry.flags,16)?1:0);
      break;
    }
    Vector blocks=card.getFields(0);
    card.setValue(blocks,"navTitle",entry.label);
    card.setValue(blocks,"navUrl",entry.text);
    card.setValue(blocks,"navConnectType",String.valueOf(type));
    card.select(null, 0, 0);
    card.commit(true, -1);
    return 2;
  }

  /**
   * Adds one full-width option of type 53, one font height plus 6 pixels tall, carrying the source
   * and index that fillEntryForm and paintListItem read.
   */
  private static void writeIndexItem(PageBuilder card,int type, int index)
  {
    Screen.addOption(card,53,BrowserContext.screenWidth,StringUtil.fontHeight(card.font)+6,new Object[]{new Integer(type),new Integer(index)});
  }

  /**
   * Lays out visibleCount cells of type 54, each carrying its slot index for paintShortcut and
   * readSelectedIndex. Cells are separated by a gap except after every columnCount-th, and all
   * rows after the first go into a second block inset by 3 pixels.
   */
  public final void paintGrid(PageBuilder card)
  {
    int[] cellSize=new int[2];
    int columnCount=-1;
    int leftPadding=0;
    int rightPadding=0;
    switch(layoutMode)
    {
    case LAYOUT_LIST:
      columnCount=2;
      // List cells are the item size plus 2 pixels, so an 81 by 20 item gets an 83 by 22 cell.
      cellSize[0]=itemSize[0]+2;
      cellSize[1]=itemSize[1]+2;
      leftPadding=4;
      rightPadding=4;
      break;
    case LAYOUT_GRID:
      {
        columnCount=4;
        leftPadding=6;
        rightPadding=6;
        Image frame=ThemeStore.getIcon(46);
        cellSize[0]=frame.getWidth();
        cellSize[1]=frame.getHeight();
        // Static and read by paintShortcut, so painting after paintGrid uses it; a 46 pixel frame
        // and 40 pixel items give 3.
        iconPadding=(byte)((frame.getWidth()-itemSize[0])/2);
        break;
      }
    }
    int slotCount=this.visibleCount;
    card.setAttribute(11,PageBuilder.packBox(0,0,1,0));
    card.setAttribute(13,PageBuilder.packBox(0,0,1,0));
    card.setAttribute(10,PageBuilder.packBox(leftPadding,0,rightPadding,0));
    card.beginBlock();
    card.setAttribute(8,4);
    card.beginBlock();
    for (int j=0;j<slotCount;j++)
    {
      Screen.addOption(card,54,cellSize[0],cellSize[1],new Integer(j));
      if ((j+1)%columnCount!=0)
      {
        card.appendChars(" ".toCharArray());
        card.addGap();
      }
      // the rows after the first one go into a second block
      if (j+1==columnCount&&slotCount>columnCount)
      {
        card.closeNode();
        card.setAttribute(10,PageBuilder.packBox(3,0,0,0));
        card.setAttribute(8,4);
        card.beginBlock();
      }
    }
    card.closeNode();
    card.closeNode();
  }

  /**
   * Draws one option row from showEntryForm: history as ">" and the truncated label, bookmarks as
   * an icon followed by the label 15 pixels in. Returns false when base or the node is null.
   */
  public static boolean paintListItem(ClipPainter painter,byte[] base,PageBuilder card,Object entryInfo)
  {
    int srcType=((Integer)((Object[])entryInfo)[0]).intValue();
    int index=((Integer)((Object[])entryInfo)[1]).intValue();
    switch(srcType)
    {
    case PAGE_HISTORY:
      {
        painter.pushState();
        Node entry=(Node)BrowserContext.historyNodes.elementAt(index);
        if(base!=null&&entry!=null)
        {
          final int xOffset=Chunk.getFirst(base,1);
          final int yOffset=Chunk.getSecond(base,1);
          final int imgHeight=Chunk.getSecond(base,5);
          final int imgWidth=Chunk.getFirst(base,5);
          int charWidthInPixel=StringUtil.getFont(card.font).charWidth('>');
          // The label may use the page width less the width of the ">" it follows.
          int space=card.width-charWidthInPixel;
          String label=StringUtil.truncate(entry.label,space,card.font,null);
          String tag=">"+label;
          painter.setColor(ThemeStore.palette[245]);
          painter.setFont(StringUtil.getFont(card.font));
          painter.drawAligned(tag,xOffset+2,yOffset,imgWidth-2,imgHeight,1,2,true);
          painter.popState();
          break;
        }
        return false;
      }
    case PAGE_BOOKMARKS:
      {
        painter.pushState();
        Node entry=(Node)BookmarkScreen.entries.elementAt(index);
        if(base!=null&&entry!=null)
        {
          final int xOffset=Chunk.getFirst(base,1);
          final int yOffset=Chunk.getSecond(base,1);
          final int imgHeight=Chunk.getSecond(base,5);
          final int imgWidth=Chunk.getFirst(base,5);
          // Centres a 15 pixel tall icon: a 21 pixel row puts it 3 pixels down.
          int iconTop=yOffset+(imgHeight-15>>1);
          Image image;
          if((image=ThemeStore.getIcon(28))!=null)
          {
            painter.drawImage(image,xOffset,iconTop,Graphics.TOP|Graphics.LEFT);
          }
          painter.setColor(ThemeStore.palette[245]);
          String label=StringUtil.truncate(entry.label,imgWidth-13-2,card.font,null);
          painter.setFont(StringUtil.getFont(card.font));
          painter.drawAligned(label,xOffset+13+2,yOffset,imgWidth-13-2,imgHeight,1,2,true);
          painter.popState();
          break;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * For a focused grid cell the record's marker value indexes card.forms, which holds the slot
   * index given to addOption; any other focus yields -1.
   */
  public static int readSelectedIndex(PageBuilder card)
  {
    byte[] record;
    if((record=PageBuilder.nodeBytes(card.currentNode, card.currentIndex))!=null&&record[0]==54)
    {
      int itemNumber=Chunk.findValue(record,Screen.marker,0);
      return ((Integer)card.forms.elementAt(itemNumber)).intValue();
    }
    return -1;
  }

  /**
   * Joins the fixed header and the serialized sync node; any Throwable yields null.
   */
  public final byte[] exportData()
  {
    try
    {
      return StringUtil.concat(writeHeader(),writeNodeData());
    }
    catch(Throwable e)
    {
      return null;
    }
  }

  /**
   * The node is released in the finally block, whether writing succeeds or throws.
   */
  private byte[] writeNodeData() throws IOException
  {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);
    Node node=dataSource.buildIconRequest();
    try
    {
      InputHandler.write(dos,node);
      return baos.toByteArray();
    }
    finally
    {
      StringUtil.releaseNode(node);
      baos.close();
      dos.close();
    }
  }

  /**
   * Writes a 16-byte block: the value 97, three zero bytes, then twelve zero bytes.
   */
  private static byte[] writeHeader() throws IOException
  {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);
    try
    {
      dos.writeByte(97);
      dos.writeByte(0);
      dos.writeByte(0);
      dos.writeByte(0);
      dos.write(new byte[12]);
      return baos.toByteArray();
    }
    finally
    {
      baos.close();
      dos.close();
    }
  }

  /**
   * Builds a root with flags 14 holding one group node that contains five nodes made by
   * SyncManager.newNode.
   */
  public static Node createDefaultTree()
  {
    Node root=new Node();
    Node first=SyncManager.newNode(1,(byte)1,(byte)1,null);
    Node second=SyncManager.newNode(2,(byte)1,(byte)1,null);
    Node third=SyncManager.newNode(3,(byte)1,(byte)12,null);
    Node fourth=SyncManager.newNode(4,(byte)2,(byte)12,null);
    Node fifth=SyncManager.newNode(5,(byte)2,(byte)13,null);
    Node group=SyncManager.newNode(1,(byte)3,(byte)14,new Object[]{first,second,third,fourth,fifth});
    root.flags=14;
    root.value=new Object[]{group};
    return root;
  }

  // Returns 2 if the url is already queued, 1 if it was added, else 0.
  private synchronized byte queueIcon(String url){
    // Nothing is queued while iconFlag is 0. Urls match by exact string, not through
    // normalizeUrl, and the queue holds at most MAX_ENTRIES.
    if (0!=instance.iconFlag && StringUtil.isNotEmpty(url)){
      // A url already waiting returns 2 and is not added twice.
      if (iconQueue.indexOf(url) != -1) return 2;
      else if(iconQueue.size()<MAX_ENTRIES){
        iconQueue.addElement(url);
        return 1;
      }
    }
    return 0;
  }

  /**
   * Returns the queue itself, so changes made by its user are seen here too.
   */
  public final Vector getIconQueue(){
    return this.iconQueue;
  }

  /**
   * Removes the exact string only; an empty url or one not queued returns false.
   */
  public final boolean unqueueIcon(String url){
    if (StringUtil.isEmpty(url))
      return false;
    return iconQueue.removeElement(url);
  }

  /**
   * A new instance starts unloaded with an empty icon queue, and iconPadding goes back to 0 until
   * paintGrid runs.
   */
  public static void cinitclone()
  {
    instance=new ShortcutManager();
    imageExtensions=new String[]{"png","gif"};
    iconPadding=0;
  }

  static ShortcutManager instance;

  public static String[] imageExtensions;
  public static byte iconPadding;

  /**
   * saveVersion values up to this one still trigger the message in selectEntry.
   */
  private static final byte STORE_VERSION=5;

  /**
   * Connection type in the form meaning that parseEntryForm picks it from the url.
   */
  private static final byte CONN_AUTO=-1;

  private static final byte LIST_VISIBLE_COUNT=4;

  /**
   * One day in milliseconds, the unit of use-count decay in load.
   */
  private static final long UPDATE_INTERVAL=86400000L;

  private static final byte LAYOUT_LIST=1;
  private static final byte LAYOUT_GRID=2;

  /**
   * Catalog and recentEntries rows are three-element arrays with the icon bytes at 0 and the url
   * at 2.
   */
  private static final byte CATALOG_URL=2;
  private static final byte CATALOG_ICON=0;

  private static final byte PAGE_HISTORY=0;
  private static final byte PAGE_BOOKMARKS=1;

  /**
   * Positions in each Object[7] entry: catalog index, icon state, type, use count, title, url and
   * connection flags.
   */
  private static final byte FIELD_IDX=0;
  private static final byte FIELD_STATE=1;
  private static final byte FIELD_TYPE=2;
  private static final byte FIELD_CNT=3;
  private static final byte FIELD_TITLE=4;
  private static final byte FIELD_URL=5;
  private static final byte FIELD_FLAGS=6;
  /**
   * Written in place of the catalog index for an empty slot; load reads it as the end of that
   * record.
   */
  private static final int  EMPTY_SLOT=-100;

  private static final byte TYPE_NORMAL=0;
  private static final byte TYPE_FIXED=1;
  private static final byte TYPE_EMPTY=2;

  private static final byte STATE_NONE=0;
  private static final byte STATE_CACHED=1;
  private static final byte STATE_FAILED=2;
  private static final byte STATE_QUEUED=3;

  /**
   * Caps the slots vector, the number of filled slots in addEntry and the icon queue.
   */
  private static final int MAX_ENTRIES=25;
  private static final int RECENT_CAPACITY=4;

  private static final int ENTRY_MODE_NEW=0;
  private static final int ENTRY_MODE_EDIT=1;

  /**
   * queueIcon adds nothing while this is 0; the initial -1 lets it queue.
   */
  public byte iconFlag=-1;
  public String pendingTitle;
  public String iconAddress;
  public byte focusIndex=0;
  public long lastUpdate=0L;
  public long lastCheck=0L;
  public long refreshInterval=60000L;

  private SyncManager dataSource=BrowserContext.current().getSyncManager();

  /**
   * Starts as the list value and is set for good by the constructor.
   */
  private byte                layoutMode     = 1;
  private byte                visibleCount;
  private byte                columns;
  public short[] itemSize=new short[2];

  private Vector catalog;
  private Vector recentEntries;
  /**
   * Twice the column count; positions below it are the range that gets catalog rows.
   */
  private byte maxSlots;
  private Vector slots;
  private boolean       cacheEnabled   = true;
  /**
   * Last save time read by load, used for use-count decay and written back by save.
   */
  private long          lastSaveTime;

  private boolean loaded=false;
  /**
   * Read from the store and raised by one on each load until it passes STORE_VERSION.
   */
  private byte saveVersion=1;
  /**
   * Limits the message in selectEntry to one per instance.
   */
  private boolean warned=false;

  private Vector iconQueue=new Vector(25);
}
