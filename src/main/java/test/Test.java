/*
 * Opens a camera client with the program arguments, then queues a string and an integer on a
 * server and sends them, printing any exception.
 */
package test;

import norvalix.camera.NorvaLixClient;
import norvalix.camera.NorvaLixServer;

import java.awt.image.BufferedImage;

public class Test {

    static BufferedImage image2 = null;

    public Test() {

    }

    public static void main(String[] args) {

        try {

            NorvaLixClient cam = new NorvaLixClient();
            cam.openCamera(args);

            NorvaLixServer serv = new NorvaLixServer();

            serv.addData("deneme");
            serv.addData(123);

            serv.sendData();
            // Waits ten milliseconds after sending before main returns.
            Thread.sleep(10);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
