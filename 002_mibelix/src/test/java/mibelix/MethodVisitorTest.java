/*
 * Checks, for each method, the Halstead counts written by MethodVisitor. It also checks field
 * accesses by simple name, short signatures without packages, and start and end lines, on source
 * strings parsed by Analysis.visit.
 */
package mibelix;

import static mibelix.Analysis.elements;
import static mibelix.Analysis.fieldAccesses;
import static mibelix.Analysis.method;
import static mibelix.Analysis.metric;
import static mibelix.Analysis.visit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MethodVisitorTest {

	/**
	 * Joins the four counts in the order n1 N1 n2 N2. The tests' own tallies show these are
	 * distinct and total operands, then distinct and total operators.
	 */
	private static String halstead(Document doc, String method) {
		return metric(doc, method, "n1") + " " + metric(doc, method, "N1") + " "
				+ metric(doc, method, "n2") + " " + metric(doc, method, "N2");
	}

	@Test
	void branchesAndConditionsAreOperators() throws Exception {
		Document doc = visit("class Ops {\n"
				+ "	void loops(int a) {\n"
				+ "		if (a > 0 && a < 9 || a == 5) { }\n"
				+ "		while (a < 1) { }\n"
				+ "		do { } while (a > 1);\n"
				+ "		for (;;) { }\n"
				+ "	}\n"
				+ "}");
		// operands loops 1, a 6, literals 0 9 5 once (counted 0) and 1 twice (counted 1);
		// operators if & | || && == while do for once, > < twice
		assertEquals("6 8 11 13", halstead(doc, "loops(int)"));
	}

	@Test
	void casesAssignmentsCallsAndLiteralsAreCountedPerMethod() throws Exception {
		Document doc = visit("class Ops {\n"
				+ "	int more(int a) {\n"
				+ "		switch (a) { case 1: a++; break; default: --a; }\n"
				+ "		a += 2;\n"
				+ "		String s = \"x\";\n"
				+ "		char k = 'c';\n"
				+ "		boolean t = true;\n"
				+ "		Object o = null;\n"
				+ "		return more(a);\n"
				+ "	}\n"
				+ "	void none() { }\n"
				+ "	int fin(final int b) { return b; }\n"
				+ "}");
		// operands more 2, a 6, s k t o 1 each, literals 1 2 x c true null 0 each;
		// operators case default ++ -- += () once each
		assertEquals("12 12 6 6", halstead(doc, "more(int)"));
		// An empty method still has its own name as one operand and no operators.
		assertEquals("1 1 0 0", halstead(doc, "none()"));
		// a final parameter is an operand by its name
		assertEquals("2 3 0 0", halstead(doc, "fin(int)"));
	}

	@Test
	void simpleNamesOfTheClassFieldsAreReadsOrWrites() throws Exception {
		Document doc = visit("class G {\n"
				+ "	int x; int y;\n"
				+ "	void m() { x = 1; y++; int z = x; --y; y = x; }\n"
				+ "}");
		// Unqualified x and y resolve to fields of G and give the same sequence as access through
		// this, with the write listed before the read in y = x.
		assertEquals(List.of("fm G.x", "fm G.y", "f G.x", "fm G.y", "fm G.y", "f G.x"), fieldAccesses(method(doc, "m()")));
	}

	@Test
	void shortSignaturesDropThePackages() throws Exception {
		Document doc = visit("package p;\n"
				+ "class S {\n"
				+ "	static class In { }\n"
				+ "	void take(java.util.List<String> xs, In in, int n) { take(xs, in, n); }\n"
				+ "}");
		Element take = method(doc, "take(java.util.List,p.S$In,int)");
		// The short form drops packages but keeps the $ of nested types. The generic List<String>
		// appears erased as List in both forms.
		assertEquals("take(List,S$In,int)", take.getAttribute("name2"));
		Element call = elements(doc, "dm").get(0);
		assertEquals("take(java.util.List,p.S$In,int)", call.getAttribute("s"));
		assertEquals("take(List,S$In,int)", call.getAttribute("s2"));
	}

	@Test
	void linesCountFromOneAndStartAtTheLeadingComments() throws Exception {
		Document doc = visit("/** A. */\n"
				+ "class L {\n"
				+ "	int f;\n"
				+ "	// leading comment\n"
				+ "	/** doc */\n"
				+ "	void m() {\n"
				+ "	}\n"
				+ "}");
		assertEquals("1", elements(doc, "type").get(0).getAttribute("s"));
		assertEquals("3", elements(doc, "field").get(0).getAttribute("s"));
		Element m = method(doc, "m()");
		assertEquals("4 7", m.getAttribute("s") + " " + m.getAttribute("e"));
	}

	@Test
	void methodsOfAnAnonymousClassKeepTheirCountsApartFromTheEnclosingMethod() throws Exception {
		Document doc = visit("class N {\n"
				+ "	int x;\n"
				+ "	int outer(int a) {\n"
				+ "		Runnable r = new Runnable() { public void run() { int z = 0; } };\n"
				+ "		x = a;\n"
				+ "		return a;\n"
				+ "	}\n"
				+ "}");
		// operands x 2 (its declaration counts here too), outer 1, a 3, r 1; operator = once
		assertEquals("4 7 1 1", halstead(doc, "outer(int)"));
		// Only r counts as a variable. The statements are the declaration of r, the assignment and
		// the return; z belongs to run().
		assertEquals("1 3", metric(doc, "outer(int)", "vars") + " " + metric(doc, "outer(int)", "loc"));
		// Only the write of x appears, so the anonymous class adds no field access to outer.
		assertEquals(List.of("fm N.x"), fieldAccesses(method(doc, "outer(int)")));
		assertEquals("3 2 0 0", halstead(doc, "run()"));
	}

	@Test
	void nestedTypesAndTheirArraysAreNamedFromTheOutermostClass() throws Exception {
		Document doc = visit("package p;\n"
				+ "class Outer {\n"
				+ "	static class Mid { static class In { } }\n"
				+ "	void take(Mid.In in, Mid.In[] ins) { }\n"
				+ "}");
		assertEquals("p.Outer$Mid$In", elements(doc, "type").get(2).getAttribute("name"));
		Element take = method(doc, "take(p.Outer$Mid$In,p.Outer$Mid$In[])");
		// The short name drops only the package p, keeping the $ chain and the [].
		assertEquals("take(Outer$Mid$In,Outer$Mid$In[])", take.getAttribute("name2"));
	}

	@Test
	void typesAndAnnotationMembersWithoutBindingsAreStillWritten() throws Exception {
		// the second declaration of each type, and its members, have no binding
		Document doc = visit("class D { }\nclass D { void m() { } }\n"
				+ "enum E { A }\nenum E { B }\n"
				+ "@interface T { int value(); }\n@interface T { int value(); }");
		assertEquals(6, elements(doc, "type").size());
		assertEquals("type", method(doc, "m()").getParentNode().getNodeName());
		// Both value() members are written, including the one in the unbound second T.
		assertEquals(2, elements(doc, "method").stream().filter(m -> m.getAttribute("name").equals("value()")).count());
	}
}
