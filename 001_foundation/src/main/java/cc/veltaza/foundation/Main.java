/*
 * Entry point that builds a VeltazaFoundation and starts its embedded web server.
 */
package cc.veltaza.foundation;

public class Main {
	public static void main(String[] args) throws Exception {
		new VeltazaFoundation().start();
	}
}
