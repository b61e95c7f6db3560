/*
 * Runs the packaged application over the sample workspace and checks the Halstead counts, start
 * line and short signatures it writes for Cart.total and Order.pay.
 */
package mibelix;

import static mibelix.Analysis.method;
import static mibelix.Analysis.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ApplicationIT {

	@Test
	void writesHalsteadCountsAndShortSignaturesOfEveryUnit() throws Exception {
		Map<String, Document> files = Analysis.analyseSolution();

		Document cart = files.get("shop/Cart.java");
		assertEquals("6", metric(cart, "total(int)", "n1"));
		assertEquals("10", metric(cart, "total(int)", "n2"));
		assertEquals("17", metric(cart, "total(int)", "N1"));
		assertEquals("13", metric(cart, "total(int)", "N2"));
		assertEquals("21", method(cart, "total(int)").getAttribute("s"));

		Element pay = method(files.get("shop/Order.java"), "pay(shop.Voucher)");
		assertEquals("pay(Voucher)", pay.getAttribute("name2"));
		assertEquals("total(int)", ((Element) pay.getElementsByTagName("dm").item(0)).getAttribute("s2"));
	}
}
