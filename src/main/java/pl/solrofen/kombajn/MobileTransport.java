/*
 * Opens the USB adapter with a given device id and port, and passes serial control calls straight
 * to that UsbLink. KW1281 block handling and the HW46 frame helper are each created on first use
 * over the same link. readPacket returns any reply they left buffered before it reads the link
 * itself. EDC15 identify and read build a fresh reader per call, all sharing one cancellation flag
 * that cancelRead sets, and readCancelled records whether the last such call ended by
 * cancellation.
 */
package pl.solrofen.kombajn;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import pl.solrofen.protocol.BufferedWire;
import pl.solrofen.protocol.Clock;
import pl.solrofen.protocol.Edc15Loader;
import pl.solrofen.protocol.Edc15Reader;

/** Phone USB transport backed by UsbLink. */
public final class MobileTransport {
  private final UsbLink link;
  private FtdiKw1281Blocks kw1281Blocks;
  private boolean kw1281BlocksEnabled;
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final byte[] packet = new byte[4096];
  private final Consumer<String> log;
  private Hw46RamFrame hw46RamFrame;
  private boolean readCancelled;

  public MobileTransport(Context context, int deviceId, int port, BridgeEvents events)
      throws IOException {
    log = events::log;
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDevice selected = null;
    // Scans every attached device for the matching id; if none matches, the error reports the
    // adapter as disconnected.
    for (UsbDevice device : manager.getDeviceList().values()) {
      if (device.getDeviceId() == deviceId) selected = device;
    }
    if (selected == null) throw new IOException("Adapter USB został odłączony.");
    link = new UsbLink(manager, selected, port, events::log);
  }

  public static String[] devices(Context context) {
    List<UsbLink.Choice> choices = UsbLink.list((UsbManager) context.getSystemService(Context.USB_SERVICE));
    String[] result = new String[choices.size()];
    for (int i = 0; i < choices.size(); i++) {
      UsbLink.Choice choice = choices.get(i);
      // Each entry is the device id, a colon, the port, a bar, then the choice's text, for example
      // "1002:0|" followed by that text.
      result[i] = choice.device.getDeviceId() + ":" + choice.port + "|" + choice;
    }
    return result;
  }

  public static int verifyResources() throws IOException {
    return Edc15Loader.bundled().length;
  }

  public byte[] readPacket(int timeoutMs) throws IOException {
    // Replies left buffered by the KW1281 helper, then by the HW46 helper, are returned before any
    // new link read, so bytes that arrived after a request are not skipped.
    if (kw1281Blocks != null) {
      byte[] pending = kw1281Blocks.takePending();
      if (pending != null) return pending;
    }
    if (hw46RamFrame != null) {
      byte[] pending = hw46RamFrame.takePending();
      if (pending != null) return pending;
    }
    int length = link.read(packet, timeoutMs);
    // Copies only the bytes read, so the shared packet buffer can be reused by the next call.
    return Arrays.copyOf(packet, length);
  }

  public void write(byte[] bytes, int timeoutMs) throws IOException {
    link.write(bytes, timeoutMs);
  }

  /**
   * Only sets a flag; the link's block receive is switched on later, by the first kw1281() call.
   */
  public void enableKw1281Blocks() throws IOException {
    if (!link.canEnableKw1281BlockReceive())
      throw new IOException(
          "Local KW1281 blocks require ordinary FTDI or verified native HW46 USB RX.");
    kw1281BlocksEnabled = true;
  }

  public boolean supportsKw1281Blocks() {
    return kw1281BlocksEnabled;
  }

  private FtdiKw1281Blocks kw1281() throws IOException {
    if (!kw1281BlocksEnabled)
      throw new IOException("KW1281 local blocks not enabled; no request sent.");
    // Block receive on the link is enabled only when the helper is created, so it happens once per
    // transport.
    if (kw1281Blocks == null) {
      link.enableKw1281BlockReceive();
      kw1281Blocks =
          new FtdiKw1281Blocks(
              link, FtdiKw1281Blocks.SYSTEM, link.isHex() ? "HEX HW46" : "FTDI");
    }
    return kw1281Blocks;
  }

  public void writeKw1281Block(byte[] frame, int timeoutMs) throws IOException {
    kw1281().send(frame, timeoutMs);
  }

  public byte[] readKw1281Block(
      byte[] pending, int expectedCounter, int timeoutMs) throws IOException {
    FtdiKw1281Blocks blocks = kw1281();
    byte[] block = blocks.receive(pending, expectedCounter, timeoutMs);
    // Any recovery notice the helper recorded during receive is logged before the block is
    // returned.
    String notice = blocks.takeRecoveryNotice();
    if (notice != null) log.accept(notice);
    return block;
  }

  public long[] writeHw46RamFrame(byte[] frame, int timeoutMs) throws IOException {
    if (!link.isHex()) throw new IOException("HW46 RAM loop requires HEX; no request sent.");
    // Both HW46 methods share one helper, so a fault in either blocks both, and a reply left by
    // either must be drained through readPacket before the next frame.
    if (hw46RamFrame == null)
      hw46RamFrame = new Hw46RamFrame(link, Hw46RamFrame.SYSTEM);
    return hw46RamFrame.exchange(frame, timeoutMs);
  }

  public long[] writeHw46ProgramFrame(byte[] frame, int timeoutMs) throws IOException {
    if (!link.isHex()) throw new IOException("HW46 program loop requires HEX; no request sent.");
    if (hw46RamFrame == null)
      hw46RamFrame = new Hw46RamFrame(link, Hw46RamFrame.SYSTEM);
    return hw46RamFrame.exchangeProgramWindowed(frame, timeoutMs);
  }

  public int activityFlags() {
    return link.activityFlags();
  }

  public boolean isFtdi() {
    return link.isFtdi();
  }

  public boolean isCh340() {
    return link.isCh340();
  }

  public boolean isHex() {
    return link.isHex();
  }

  public void enableMemoryReceive() {
    link.enableMemoryReceive();
  }

  public void enableNativeHw46KlineReceive() throws IOException {
    link.enableNativeHw46KlineReceive();
  }

  public String receiveDiagnostics() {
    // KW1281 figures are appended only after the block helper has been created.
    return link.receiveDiagnostics()
        + (kw1281Blocks == null
            ? ""
            : "; " + (link.isHex() ? "HEX HW46" : "FTDI") + " KW1281 " + kw1281Blocks.diagnostics());
  }

  public void setBaud(int baud) throws IOException {
    link.setBaud(baud);
  }

  public void setParity(int parity) throws IOException {
    link.setParity(parity);
  }

  public void setBreak(boolean active) throws IOException {
    link.setBreak(active);
  }

  public void setDtr(boolean active) throws IOException {
    link.setDtr(active);
  }

  public void setRts(boolean active) throws IOException {
    link.setRts(active);
  }

  public void setLatency(int millis) throws IOException {
    link.setLatency(millis);
  }

  public void purge() throws IOException {
    link.purge();
  }

  public void purgeAdapterInput() throws IOException {
    link.purgeAdapterInput();
  }

  public void prepareEdc16KlineWriteReconnect() throws IOException {
    link.prepareEdc16KlineWriteReconnect();
  }

  public void cancelRead() {
    // The same AtomicBoolean is handed to every Edc15Reader this transport builds.
    cancelled.set(true);
  }

  public boolean isReadCancelled() {
    return readCancelled;
  }

  public void close() {
    link.close();
  }

  public String identifyEdc15(int timeoutMs, BridgeEvents events) throws IOException {
    // Cleared at the start of each call and set only when the reader throws Cancelled, which is
    // then rethrown unchanged.
    readCancelled = false;
    try {
      return reader(events).identify(timeoutMs);
    } catch (Edc15Reader.Cancelled cancellation) {
      readCancelled = true;
      throw cancellation;
    }
  }

  public String readEdc15(String outputPath, int size, BridgeEvents events) throws IOException {
    readCancelled = false;
    // The output file is opened, replacing any existing content, before reading starts, and
    // try-with-resources closes it on success, error or cancellation.
    try (FileOutputStream output = new FileOutputStream(outputPath)) {
      return reader(events).read(output, size);
    } catch (Edc15Reader.Cancelled cancellation) {
      readCancelled = true;
      throw cancellation;
    }
  }

  private Edc15Reader reader(BridgeEvents events) {
    // A fresh BufferedWire and reader are built per call over the same link; the anonymous Events
    // forwards log and progress to the caller's BridgeEvents.
    BufferedWire wire = new BufferedWire(link, Clock.SYSTEM);
    return new Edc15Reader(
        wire,
        new Edc15Reader.Events() {
          @Override
          public void log(String message) {
            events.log(message);
          }

          @Override
          public void progress(
              int completedBlocks, int blocks, double mainVolts, double programmingVolts) {
            events.progress(completedBlocks, blocks, mainVolts, programmingVolts);
          }
        },
        cancelled);
  }
}
