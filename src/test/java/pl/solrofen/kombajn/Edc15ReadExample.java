/*
 * Runs one whole EDC15 session through MobileTransport: it identifies the ECU, reads into the file
 * named by the output property, then prints the diagnostics. The cable is driven by an Edc15Ecu
 * built from the image property, and the read asks for exactly that image's length. Events print
 * every progress step and log line to standard output.
 */
package pl.solrofen.kombajn;

import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.Edc15Ecu;
import devices.UsbCable;

/**
 * Example, not run by the test command: the app's EDC15 read on a stand-in FTDI cable and ECU.
 * mvn -B -ntp -q test -Dtest=Edc15ReadExample -Dimage=flash.bin -Doutput=read.bin
 */
@RunWith(RobolectricTestRunner.class)
public class Edc15ReadExample {
    @Test public void run() throws IOException {
        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image")));
        Context context = RuntimeEnvironment.getApplication();
        // The two numbers come back as the progress voltages: 12_000 and 5_000 print as 12.00 V
        // and 5.00 V.
        UsbCable.ftdi(new Edc15Ecu(image, 12_000, 5_000)).plug(context, 5, true);
        BridgeEvents events = new BridgeEvents() {
            @Override public void progress(int completedBlocks, int blocks, double mainVolts, double programmingVolts) {
                System.out.printf("progress %d/%d, main %.2f V, programming %.2f V%n", completedBlocks, blocks, mainVolts, programmingVolts);
            }
            @Override public void log(String line) { System.out.println("log: " + line); }
        };
        System.out.println("loader: " + MobileTransport.verifyResources() + " B");
        String adapter = MobileTransport.devices(context)[0];
        System.out.println("adapter: " + adapter);
        // An entry looks like "1005:0|…": the part before '|' splits into device id 1005 and port
        // 0.
        String[] idPort = adapter.substring(0, adapter.indexOf('|')).split(":");
        MobileTransport transport = new MobileTransport(context, Integer.parseInt(idPort[0]), Integer.parseInt(idPort[1]), events);
        try {
            System.out.println("identify: " + transport.identifyEdc15(2000, events));
            System.out.println("read: " + transport.readEdc15(System.getProperty("output"), image.length, events));
            System.out.println("diagnostics: " + transport.receiveDiagnostics());
        } finally {
            transport.close();
        }
    }
}
