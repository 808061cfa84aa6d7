/*
 * Stand-in for the phone: does the phone's part in starting the application. It sets the model
 * (microedition.platform, SH902i when not given), registers the scratchpad and http schemes of
 * Connector, creates Ex and calls start().
 */
import org.microemu.microedition.ImplFactory;

import phone.Http;
import phone.Scratchpad;

public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) {
		if(System.getProperty("microedition.platform") == null) {
			System.setProperty("microedition.platform", "SH902i");
		}
		ImplFactory.registerGCF("scratchpad", new Scratchpad());
		ImplFactory.registerGCF("http", new Http());
		new Ex().start();
	}
}
