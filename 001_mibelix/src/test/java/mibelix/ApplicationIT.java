/*
 * Runs the packaged application over the sample shop workspace and checks the XML written for each
 * source file. It checks each type's qualified name and kind, its members' names in declaration
 * order, one method's metrics, and the declaring type and signature of a call.
 */
package mibelix;

import static mibelix.Analysis.elements;
import static mibelix.Analysis.metric;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ApplicationIT {

	@Test
	void writesTheXmlOfEveryUnitOfTheSolution() throws Exception {
		Map<String, Document> files = Analysis.analyseSolution();

		Document cart = files.get("shop/Cart.java");
		assertEquals("shop.Cart class", type(cart));
		assertEquals(List.of("Cart(int)", "getDiscount()", "total(int)"), names(cart, "method"));
		// The expected complexity 4 is one plus the for loop, the if and its &&.
		assertEquals("4", metric(cart, "total(int)", "cc"));
		assertEquals("2", metric(cart, "total(int)", "cm"));
		// The three variables are sum, i and price. The seven statements are the declaration of
		// sum, the for, price, the if, both += and the return.
		assertEquals("3", metric(cart, "total(int)", "vars"));
		assertEquals("7", metric(cart, "total(int)", "loc"));
		assertEquals("shop.Size enum", type(files.get("shop/Size.java")));
		assertEquals(List.of("SMALL", "LARGE"), names(files.get("shop/Size.java"), "field"));

		Document order = files.get("shop/Order.java");
		assertEquals(List.of("pay(shop.Voucher)"), names(order, "method"));
		Element call = (Element) Analysis.method(order, "pay(shop.Voucher)").getElementsByTagName("dm").item(0);
		assertEquals("shop.Cart total(int)", call.getAttribute("p") + " " + call.getAttribute("s"));
	}

	private static String type(Document document) {
		Element type = elements(document, "type").get(0);
		return type.getAttribute("name") + " " + type.getAttribute("kind");
	}

	private static List<String> names(Document document, String tag) {
		return elements(document, tag).stream().map(e -> e.getAttribute("name")).collect(Collectors.toList());
	}
}
