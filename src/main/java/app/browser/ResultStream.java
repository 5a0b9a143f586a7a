/*
 * Collects written bytes in memory and, on the first flush or close, stores them as the
 * connection's body and calls its connect(). remaining counts down from 1, so every later flush or
 * close returns at once.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// 拓展ByteArrayOutputStream以在流关闭时触发连接器回调  
public final class ResultStream extends ByteArrayOutputStream {
  private HttpConnectionImpl connection = null;

  // 使用标志防止重复
  private int remaining = 1;

  // 构造器保存拥有连接的引用
  ResultStream(HttpConnectionImpl conn) {
    super();
    this.connection = conn;
  }

  // 覆写flush以收集输出字节
  public final void flush() throws IOException {
    if (remaining <= 0)
      return;
    remaining--;

    // 让基类刷新
    super.flush();

    // 将输出保存到连接中
    connection.body = super.toByteArray();

    // 触发回调
    connection.connect();
  }

  // 覆写close以继续完成工作  
  public final void close() throws IOException {
    if (remaining <= 0)
      return;
      
    // 让基类关闭
    super.close();

    // 确保连接流关闭时实际完成工作
    flush();
  }
}
