package mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helpers of both parts: MethodVisitor over a source string, without OSGi,
 * and the packaged application over the sample workspace tests/solution.
 */
public class Analysis {

	/** The XML that MethodVisitor writes for the source, parsed and closed as Application does. */
	public static Document visit(String source) throws Exception {
		// The JLS8 constant is deprecated, but the compiler options below still set source level
		// 13.
		@SuppressWarnings("deprecation")
		ASTParser parser = ASTParser.newParser(AST.JLS8);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		// No classpath entries, but the running VM's boot classpath, so java.lang types such as
		// String resolve.
		parser.setEnvironment(new String[0], new String[0], null, true);
		// A unit name is required when bindings are resolved on a source given as characters.
		parser.setUnitName("/A.java");
		parser.setResolveBindings(true);
		// Bindings are recovered so undeclared or duplicate types still get a name.
		parser.setBindingsRecovery(true);
		Map<String, String> options = JavaCore.getOptions();
		options.put(JavaCore.COMPILER_SOURCE, "13");
		options.put(JavaCore.COMPILER_COMPLIANCE, "13");
		parser.setCompilerOptions(options);
		parser.setSource(source.toCharArray());
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);
		MethodVisitor visitor = new MethodVisitor();
		// Assigned before accept, so it is in place for the whole traversal.
		visitor.compilationUnit = unit;
		unit.accept(visitor);
		// The visitor leaves root open; without this the XML would not parse.
		visitor.xmlContent.append("</root>");
		return xml(visitor.xmlContent.toString());
	}

	/**
	 * Starts this module's packaged application as the README does, on a workspace
	 * whose solution/ holds tests/solution, and reads index.xml: one entry per
	 * source file, with its name and path. Returns each file's XML by the source's
	 * path under solution/.
	 */
	public static Map<String, Document> analyseSolution() throws Exception {
		// Resolved from the working directory, which must be the module's own directory.
		Path sample = Paths.get("../tests/solution").toAbsolutePath().normalize();
		Path dir = Files.createTempDirectory("mibelix");
		Path solution = dir.resolve("workspace/solution");
		Path out = Files.createDirectories(dir.resolve("out"));
		List<Path> sources = new ArrayList<Path>();
		try (Stream<Path> files = Files.walk(sample)) {
			// The cast turns the stream into an Iterable for the for-each loop.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				sources.add(file);
				Path copy = solution.resolve(sample.relativize(file).toString());
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy);
			}
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The launcher jar path is also relative to the module directory.
		Process process = new ProcessBuilder(java, "-jar", "target/plugins/org.eclipse.equinox.launcher.jar",
				"-data", dir.resolve("workspace").toString(), "-output", out.toString()).inheritIO().start();
		// waitFor returns false on timeout, which fails here instead of hanging.
		assertTrue(process.waitFor(5, TimeUnit.MINUTES), "the application did not exit");
		assertEquals(0, process.exitValue());

		NodeList entries = xml(Files.readString(out.resolve("index.xml"))).getDocumentElement().getElementsByTagName("file");
		// There must be exactly one index entry per copied source file.
		assertEquals(sources.size(), entries.getLength());
		Map<String, Document> documents = new HashMap<String, Document>();
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			Path path = Paths.get(entry.getAttribute("path"));
			// Every reported path must lie inside the copied workspace.
			assertTrue(path.startsWith(solution), path.toString());
			// Keys use '/' on every platform so that lookups such as shop/Cart.java match.
			documents.put(solution.relativize(path).toString().replace(File.separatorChar, '/'),
					xml(Files.readString(out.resolve(entry.getAttribute("name")))));
		}
		// Two entries mapping to the same key would shrink the map and fail here.
		assertEquals(sources.size(), documents.size());
		return documents;
	}

	public static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static List<Element> elements(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	public static Element method(Document document, String name) {
		for (Element method : elements(document, "method")) {
			if (method.getAttribute("name").equals(name)) {
				return method;
			}
		}
		// A missing method fails the test and names the method.
		throw new AssertionError("no method " + name);
	}

	/** A metric of the method itself: its own metrics come after those of the methods of classes in its body. */
	public static String metric(Document document, String method, String name) {
		NodeList metrics = method(document, method).getElementsByTagName("metrics");
		return ((Element) metrics.item(metrics.getLength() - 1)).getAttribute(name);
	}

	/** The field reads (f) and writes (fm) in the method, in order, as "tag type.name". */
	public static List<String> fieldAccesses(Element method) {
		List<String> accesses = new ArrayList<String>();
		// The * selector walks all descendants in document order, so accesses keep their source
		// order.
		NodeList nodes = method.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			if (node.getTagName().equals("f") || node.getTagName().equals("fm")) {
				accesses.add(node.getTagName() + " " + node.getAttribute("p") + "." + node.getAttribute("s"));
			}
		}
		return accesses;
	}
}
