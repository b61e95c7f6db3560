/*
 * Parses small source strings with Analysis.visit and checks the XML written for each method. It
 * covers complexity, statement and variable counts, comment lines, getter, setter and constructor
 * flags, field reads and writes, calls, and the names of nested, enum, annotation and unbound
 * types.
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

	@Test
	void cyclomaticComplexityCountsEachBranchAndShortCircuit() throws Exception {
		Document doc = visit("class A {\n"
				+ "	void straight() { }\n"
				+ "	void conditions(boolean a, boolean b) { if (a && b || a) { } }\n"
				+ "	void loops(int[] xs, boolean b) { for (int i = 0; i < 1; i++) { } for (int x : xs) { } while (b) { } do { } while (b); }\n"
				+ "	int ternary(boolean a) { return a ? 1 : 0; }\n"
				+ "	void caught() { try { } catch (RuntimeException e) { } }\n"
				+ "	void cases(int k) { switch (k) { case 1: break; case 2: break; default: } }\n"
				+ "}");
		// Each method starts at 1. conditions adds the if, && and || for 4; loops adds one each
		// for the for, enhanced for, while and do for 5; cases adds one per case label but none
		// for default, giving 3.
		assertEquals("1", metric(doc, "straight()", "cc"));
		assertEquals("4", metric(doc, "conditions(boolean,boolean)", "cc"));
		assertEquals("5", metric(doc, "loops(int[],boolean)", "cc"));
		assertEquals("2", metric(doc, "ternary(boolean)", "cc"));
		assertEquals("2", metric(doc, "caught()", "cc"));
		assertEquals("3", metric(doc, "cases(int)", "cc"));
	}

	@Test
	void locCountsStatementsAndVarsCountsDeclaredVariablesPerMethod() throws Exception {
		Document doc = visit("class A {\n"
				+ "	int m(int p) { int a = 1, b = 2; a++; if (a > b) return a; ; throw new RuntimeException(); }\n"
				+ "	void n() { int c; }\n"
				+ "}");
		// The statements of m are the declaration, a++, the if, its return, the empty statement
		// and the throw, so 6. The parameter p is not among the 2 variables a and b.
		assertEquals("6", metric(doc, "m(int)", "loc"));
		assertEquals("2", metric(doc, "m(int)", "vars"));
		// A declaration without an initializer still counts as one statement and one variable.
		assertEquals("1", metric(doc, "n()", "loc"));
		assertEquals("1", metric(doc, "n()", "vars"));
	}

	@Test
	void javadocLinesAreCountedAsComments() throws Exception {
		Document doc = visit("/**\n * A.\n *\n */\n"
				+ "class A {\n"
				+ "	/**\n	 * Does m.\n	 */\n"
				+ "	void m() { }\n"
				+ "	void n() { }\n"
				+ "}");
		// The four-line class Javadoc is expected to give 3 comment lines and the three-line one
		// on m gives 2. n, which has no Javadoc, gives 0.
		assertEquals("3", elements(doc, "type").get(0).getAttribute("c"));
		assertEquals("2", metric(doc, "m()", "cm"));
		assertEquals("0", metric(doc, "n()", "cm"));
	}

	@Test
	void gettersAndSettersAreThoseNamedAfterAField() throws Exception {
		Document doc = visit("class Bean {\n"
				+ "	int size; boolean on;\n"
				+ "	int getSize() { return size; }\n"
				+ "	boolean isOn() { return on; }\n"
				+ "	void setSize(int s) { size = s; }\n"
				+ "	int getSize(int k) { return k; }\n"
				+ "	int setOn(boolean b) { return 0; }\n"
				+ "	int getOther() { return 0; }\n"
				+ "}");
		assertEquals("true", method(doc, "getSize()").getAttribute("get"));
		assertEquals("true", method(doc, "isOn()").getAttribute("get"));
		assertEquals("true", method(doc, "setSize(int)").getAttribute("set"));
		// An empty attribute means it is absent: getSize(int) takes a parameter, setOn(boolean)
		// returns int, and getOther matches no field.
		assertEquals("", method(doc, "getSize(int)").getAttribute("get"));
		assertEquals("", method(doc, "setOn(boolean)").getAttribute("set"));
		assertEquals("", method(doc, "getOther()").getAttribute("get"));
	}

	@Test
	void fieldAccessesAreWritesWhenAssignedOrIncremented() throws Exception {
		Document doc = visit("class F {\n"
				+ "	int x; int y;\n"
				+ "	void m() { this.x = 1; this.y++; int z = this.x; --this.y; this.y = this.x; }\n"
				+ "}");
		// In this.y = this.x the write of y is listed before the read of x. Increments and
		// decrements count as writes whether prefix or postfix.
		assertEquals(List.of("fm F.x", "fm F.y", "f F.x", "fm F.y", "fm F.y", "f F.x"), fieldAccesses(method(doc, "m()")));
	}

	@Test
	void constructorsAreNamedAfterTheirClassAndCallsAreListed() throws Exception {
		Document doc = visit("class K {\n"
				+ "	K(int a) { }\n"
				+ "	void m() { new K(1).m(); }\n"
				+ "}");
		Element constructor = method(doc, "K(int)");
		assertEquals("true", constructor.getAttribute("cons"));
		assertEquals("", method(doc, "m()").getAttribute("cons"));
		List<Element> calls = elements(doc, "dm");
		// The call on the new object is listed before the constructor call inside its receiver,
		// and p holds the declaring type.
		assertEquals("K(int)", calls.get(1).getAttribute("s"));
		assertEquals("m()", calls.get(0).getAttribute("s"));
		assertEquals("K", calls.get(0).getAttribute("p"));
	}

	@Test
	void enumConstantsAreFields() throws Exception {
		Document doc = visit("enum E { A, B; int code() { return 0; } }");
		Element type = elements(doc, "type").get(0);
		assertEquals("E enum", type.getAttribute("name") + " " + type.getAttribute("kind"));
		List<Element> fields = elements(doc, "field");
		assertEquals(2, fields.size());
		// Enum constants are expected with type int rather than the enum's own type.
		assertEquals("A int", fields.get(0).getAttribute("name") + " " + fields.get(0).getAttribute("type"));
		assertEquals("B", fields.get(1).getAttribute("name"));
	}

	@Test
	void annotationMembersAreMethodsOfAnAnnotationType() throws Exception {
		Document doc = visit("@interface Tag { int value(); String name() default \"\"; }");
		assertEquals("annotation", elements(doc, "type").get(0).getAttribute("kind"));
		assertEquals("int", method(doc, "value()").getAttribute("return"));
		// The member's return type is written fully qualified, so String becomes java.lang.String.
		assertEquals("java.lang.String", method(doc, "name()").getAttribute("return"));
	}

	@Test
	void methodsOfAnAnonymousClassKeepTheirCountsApartFromTheEnclosingMethod() throws Exception {
		Document doc = visit("class A {\n"
				+ "	int outer(int a) {\n"
				+ "		int b = a;\n"
				+ "		if (a > 0) { b++; }\n"
				+ "		Runnable r = new Runnable() { public void run() { int z = 0; } };\n"
				+ "		while (b < 3) { b++; }\n"
				+ "		return b;\n"
				+ "	}\n"
				+ "}");
		// Expected for outer: complexity 1 plus the if and the while, variables b and r, and seven
		// statements. z and the statement inside run() count only for run().
		assertEquals("3 2 7", metric(doc, "outer(int)", "cc") + " " + metric(doc, "outer(int)", "vars") + " " + metric(doc, "outer(int)", "loc"));
		assertEquals("1 1 1", metric(doc, "run()", "cc") + " " + metric(doc, "run()", "vars") + " " + metric(doc, "run()", "loc"));
	}

	@Test
	void nestedTypesAndTheirArraysAreNamedFromTheOutermostClass() throws Exception {
		Document doc = visit("package p;\n"
				+ "class Outer {\n"
				+ "	static class Mid { static class In { } }\n"
				+ "	void take(Mid.In in, Mid.In[] ins) { }\n"
				+ "}");
		// Types appear in document order, so index 2 is In, named with $ from the outermost class.
		assertEquals("p.Outer$Mid$In", elements(doc, "type").get(2).getAttribute("name"));
		// The call is used only for its lookup: method throws AssertionError when no method has
		// this name, so it asserts that the array parameter is named as the nested type plus [].
		method(doc, "take(p.Outer$Mid$In,p.Outer$Mid$In[])");
	}

	@Test
	void typesWithoutBindingsAreStillClosedTags() throws Exception {
		// the second declaration of each type has no binding
		Document doc = visit("class D { }\nclass D { void m() { } }\n"
				+ "enum E { A }\nenum E { B }\n"
				+ "@interface T { int value(); }\n@interface T { int value(); }");
		assertEquals(6, elements(doc, "type").size());
		// All six declarations still get a type element, and m() sits inside its type element.
		assertEquals("type", method(doc, "m()").getParentNode().getNodeName());
	}
}
