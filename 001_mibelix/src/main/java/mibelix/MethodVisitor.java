/*
 * Walks a JDT syntax tree and writes an XML description of it into one StringBuilder. It writes a
 * type element for each class, interface, enum or annotation type, and field elements. Method
 * elements hold the method's parameters and annotations, dm elements for resolved calls and
 * constructions, f or fm elements for explicit field reads and writes, and a closing metrics
 * element. Elements are opened in a visit method and closed in the matching endVisit, so their
 * nesting follows the tree, and anything found inside a method body lands inside that method's
 * element. Per-method counters for statements, decision points, comment lines and declared
 * variables are shared fields. Each visit of a method saves them on a stack and resets them, and
 * its endVisit writes them out and restores the saved values. The compilationUnit field has to be
 * set before the tree is visited, because every line number is looked up through it, and
 * getXMLContent is read afterwards.
 */
package mibelix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

public class MethodVisitor extends ASTVisitor {                                                                                                                                                                      
	List<MethodDeclaration> methods = new ArrayList<MethodDeclaration>();
	/**
	 * The single output buffer that every visit and endVisit method appends to, so the order of
	 * the text is exactly the order in which nodes are reached.
	 */
	StringBuilder xmlContent =new StringBuilder();
	public MethodVisitor(){
		// Opens the root element; everything the traversal writes follows this tag.
		xmlContent.append("<root>");
	}
	/**
	 * Counters for the method currently being visited: statements (reported as loc), comment lines
	 * (cm) and variable declaration fragments (vars).
	 */
	int nbstmts = 0;
	int nbcomments = 0;
	int nbvars = 0;
	/**
	 * Set by the package declaration and used only as a prefix for a type's simple name when its
	 * binding cannot be resolved.
	 */
	String currentPackage;
	/**
	 * Decision-point count for the current method; each method starts it at 1 and branches, loops,
	 * catch clauses, non-default case labels and && or || operators add to it.
	 */
	private int cyclomatic;
	// for each method being visited, the counters of the method whose body holds it, put back at its end
	private Deque<int[]> enclosingMethods = new ArrayDeque<int[]>();
	/**
	 * Must be assigned before the tree is visited; getLineNumber gives 1-based lines, and every
	 * caller subtracts 1 to write 0-based line numbers.
	 */
	public CompilationUnit compilationUnit;

	/**
	 * Replaces the five XML special characters with named entities and every character above 0x7E
	 * with a decimal character reference. Other characters, including control characters below
	 * 0x20, are copied unchanged.
	 */
	static String xmlEscapeText(String t) {
		if(t==""){
			return t;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\"':
				sb.append("&quot;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				// Example: 'é' is char 233, so it becomes "&#233;". The loop works per char, so a
				// character outside the basic plane is written as two references, one for each
				// surrogate half.
				if (c > 0x7e) {
					sb.append("&#" + (int) c + ";");
				} else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Cuts a type name at its first '<' to drop the type arguments, so "Map<K,V>" gives "Map".
	 * Because the test is indexOf > 0, a name with no '<', or one that starts with '<', is
	 * returned as it is.
	 */
	public static String getRawType(String type) {
		String res = "";
		if (type.indexOf('<') > 0) {
			res = type.substring(0, type.indexOf('<'));
		} else {
			res = type;
		}
		return res;
	}

	/**
	 * Builds the package-qualified name of a type, joining enclosing classes with '$', and escapes
	 * the result for XML. Null and anonymous types give null. Example: Map.Entry<K,V> gives
	 * "java.util.Map$Entry", and a type in the unnamed package gets no package prefix.
	 */
	public static String fullyQualifiedName(ITypeBinding type) {
		if (type == null) {
			return null;
		}
		if (type.isAnonymous()) {
			return null;
		}
		// Arrays are reduced to their element type only to find the package and the enclosing
		// classes.
		ITypeBinding baseType = type.isArray() ? type.getElementType() : type;
		IPackageBinding typePackage = baseType.getPackage();
		String result = "";
		if (typePackage != null && typePackage.isUnnamed() == false) {

			String pkgName = typePackage.getName();
			result = pkgName + ".";
		}

		String enclosingClasses = "";
		ITypeBinding declaringClass = baseType;
		// Walks outward from the innermost type, putting each enclosing class in front. For
		// Outer.Mid.Inner the loop builds "Mid$" and then "Outer$Mid$", and the line below appends
		// "Inner".
		while (declaringClass.isNested()) {
			declaringClass = declaringClass.getDeclaringClass();
			enclosingClasses = getRawType(declaringClass.getName()) + "$" + enclosingClasses;
		}
		// Uses type rather than baseType for the last part, so an array keeps its brackets:
		// String[] gives "java.lang.String[]", while type arguments are stripped by getRawType.
		result += enclosingClasses + getRawType(type.getName());
		return xmlEscapeText(result);
	}

	// each && or || in the expression adds one to the cyclomatic complexity
	private void inspectExpression(String ex) {
		if (ex != null) {
			char[] chars = ex.toCharArray();
			// The bound of length - 1 keeps chars[i + 1] in range, so strings of zero or one
			// character add nothing. The two characters must be equal: "a && b || c" adds 2, while
			// "a & b" and "&|" add 0.
			for (int i = 0; i < chars.length - 1; i++) {
				char next = chars[i];
				if (next == '&' || next == '|') {
					if (next == chars[i + 1]) {
						cyclomatic++;
					}
				}
			}
		}
	}

	/**
	 * Each line comment counts as one comment line of the current method.
	 */
	public boolean visit(LineComment node) {
		nbcomments++;
		return true;
	}

	public boolean visit(BlockComment node) {
		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		int endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength()) - 1;
		nbcomments += (endLineNumber - startLineNumber);
		return true;
	}

	/**
	 * The loc metric is a statement count, not a count of source lines.
	 */
	private void addstmt() {
		nbstmts++;
	}

	/**
	 * Every statement kind that calls addstmt adds one to loc. Returning super.visit (true) lets
	 * the traversal go on into child statements, so nested statements are counted as well.
	 */
	@Override
	public boolean visit(EmptyStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(AssertStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(ContinueStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(BreakStatement node) {
		addstmt();
		return super.visit(node);
	}

	/**
	 * Blocks are not counted, so braces add nothing to loc; only the statements inside them do.
	 */
	@Override
	public boolean visit(Block node) {

		return super.visit(node);
	}

	@Override
	public boolean visit(VariableDeclarationStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(TypeDeclarationStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(TryStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(ThrowStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(SynchronizedStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(SwitchStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(SuperConstructorInvocation node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(ReturnStatement node) {
		addstmt();
		return super.visit(node);
	}

	@Override
	public boolean visit(LabeledStatement node) {
		addstmt();
		return super.visit(node);
	}

	/**
	 * Each catch clause adds one path through the method.
	 */
	@Override
	public boolean visit(CatchClause node) {
		cyclomatic++;
		return super.visit(node);
	}

	/**
	 * A ternary adds one decision, plus one for each && or || in its condition.
	 */
	@Override
	public boolean visit(ConditionalExpression node) {
		cyclomatic++;
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Loops and ifs each count as one statement and one decision, and the && or || operators in
	 * their condition add further decisions. Example: while (a && b) adds 1 to loc and 2 to cc.
	 */
	@Override
	public boolean visit(DoStatement node) {
		addstmt();
		cyclomatic++;
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * The expression here is the iterable being looped over, not a condition; any && or || in its
	 * text still counts.
	 */
	public boolean visit(EnhancedForStatement node) {
		addstmt();
		cyclomatic++;
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return true;

	}

	@Override
	public boolean visit(ForStatement node) {
		addstmt();
		cyclomatic++;
		// A for loop with no condition, such as for(;;), gives null here, so only the fixed one
		// decision is added.
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	@Override
	public boolean visit(IfStatement node) {
		addstmt();
		cyclomatic++;
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	@Override
	public boolean visit(SwitchCase node) {
		// Only labelled cases add a decision: a switch with three case labels and a default adds 3
		// to cc, and the switch statement itself adds 1 to loc.
		if (!node.isDefault())
			cyclomatic++;
		return super.visit(node);
	}

	@Override
	public boolean visit(WhileStatement node) {
		addstmt();
		cyclomatic++;
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Plain expression statements also have their text scanned, so x = a && b; adds 1 to loc and 1
	 * to cc.
	 */
	@Override
	public boolean visit(ExpressionStatement node) {
		addstmt();

		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Each fragment is one variable, so int a = 1, b; adds 2. Field fragments are reached here too
	 * and add to whichever counters are current when they are visited.
	 */
	@Override
	public boolean visit(VariableDeclarationFragment node) {
		nbvars++;
		Expression ex = node.getInitializer();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Opens a method element and starts a fresh set of metrics for it. It returns true so the body
	 * is visited and its statements, comments, calls and field accesses are counted or written
	 * inside this element; the matching endVisit writes the metrics and closes it.
	 */
	@Override
	public boolean visit(MethodDeclaration node) {

		// Saves the counters of the enclosing method before the reset. For example, a method
		// declared in an anonymous class inside a body gets its own metrics, and when it ends the
		// outer method resumes at its saved counts, say 3 statements.
		enclosingMethods.push(new int[] { nbstmts, cyclomatic, nbcomments, nbvars });
		nbstmts = 0;
		cyclomatic = 1;
		nbcomments = 0;
		nbvars = 0;
		int startLineNumber;
		int endLineNumber;

		if(node.getJavadoc() != null){	
		startLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()) - 1;
		endLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
		nbcomments = endLineNumber - startLineNumber;
		}

		IMethodBinding methodBinding = node.resolveBinding();

		String methodSignature = "";
		String genericParams = "";
		if (methodBinding != null) {
			methodSignature = getBinaryName(methodBinding);
		}
		if (methodBinding != null) {
			// Joins the method's type parameter names, so <K, V> gives "<K,V>".
			ITypeBinding[] typeParams = methodBinding.getTypeParameters();
			if (typeParams.length > 0) {
				genericParams = "<";
				int i = 1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams += iTypeBinding.getName();
					if (i < typeParams.length) {
						genericParams += ",";
					}
					i++;
				}
				genericParams += ">";
			}
		}

		// Start and end are 0-based line numbers. The end is looked up at start + length, the
		// position just past the last character.
		startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		int nodeLength = node.getLength();
		endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + nodeLength) - 1;
		xmlContent.append("<method name=\"");
		// Constructors are named by their declaring class's simple name, such as
		// "Foo(java.lang.String)"; other methods use their identifier. An unresolved binding still
		// gets "()" from getBinaryName.
		if (methodBinding != null && methodBinding.isConstructor()) {
			xmlContent.append(methodBinding.getDeclaringClass().getName());
			xmlContent.append(getBinaryName(methodBinding));
		} else {
			xmlContent.append(node.getName().getIdentifier());
			xmlContent.append(getBinaryName(methodBinding));
		}
		
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\"");
		xmlContent.append(" e=\"");
		xmlContent.append(endLineNumber);
		xmlContent.append("\"");
		
		// The cons attribute is written only for resolved constructors.
		if(methodBinding != null && methodBinding.isConstructor()){
			addFlag("cons",node.isConstructor());
		}
		// Modifier flags are read by bit masks from the declaration's own modifiers.
		boolean isNative = (node.getModifiers() & Modifier.NATIVE) != 0;
		boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
		boolean isSync = (node.getModifiers() & Modifier.SYNCHRONIZED) != 0;
		addFlag("n", isNative);
		addFlag("sta", isStatic);
		addFlag("sync", isSync);
		// The g attribute is written only for generic methods, with angle brackets escaped, so
		// "<K,V>" becomes "&lt;K,V&gt;".
		if(methodBinding != null && methodBinding.isGenericMethod()){
			xmlContent.append(" g=\"");
			xmlContent.append(xmlEscapeText(genericParams));
			xmlContent.append("\" ");
		}

		// The get and set attributes appear only when true; for a method that matches neither, no
		// attribute is written.
		if (methodBinding != null && isAccessor(methodBinding)) {
			addFlag("get", true);
		}
		if (methodBinding != null && isMutator(methodBinding)) {
			addFlag("set", true);
		}
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\"");
		// The return type is erased before naming, so a method returning List<String> is reported
		// as "java.util.List".
		if(methodBinding != null && methodBinding.getReturnType() != null){
			xmlContent.append(" return=\"");
			xmlContent.append(fullyQualifiedName(methodBinding.getReturnType().getErasure()));
			xmlContent.append("\" ");
		}
		xmlContent.append(" signature=\"");
		xmlContent.append(methodSignature);
		xmlContent.append("\">");
		
		// Any exception while reading annotations is swallowed so the method element still gets
		// its remaining content.
		try {
			if(methodBinding != null){
				if(methodBinding.getAnnotations()!=null)
				if (methodBinding.getAnnotations().length > 0) {
					IAnnotationBinding[] annotationBinds = methodBinding.getAnnotations();
					xmlContent.append("<annotations>");
					for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
						xmlContent.append("<annotation name=\"");
						xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
						xmlContent.append("\"/>");
					}
					xmlContent.append("</annotations>");
				}
			}
		} catch (Exception e) {
		}

		// Writes one param element per declared parameter type, in order; a method with no
		// parameters gets no params element.
		try {
			ITypeBinding params[] ;
			if(methodBinding != null){
				if(methodBinding.getParameterTypes() != null){
				if (methodBinding.getParameterTypes().length > 0) {
					params = methodBinding.getParameterTypes();
					xmlContent.append("<params>");
					for (int i = 0; i < params.length; i++) {
						ITypeBinding curr = params[i];
						xmlContent.append("<param type=\"");
						xmlContent.append(fullyQualifiedName(curr));
						xmlContent.append("\"/>");
					}
					xmlContent.append("</params>");
				}}
			}
		} catch (Exception e) {
		}
		// True lets the traversal enter the body, so metrics keep counting until endVisit.
		return super.visit(node);
	}
	
	
	/**
	 * Runs after the whole body has been visited, so the dm, f and fm elements of the body come
	 * before the metrics element. Then it closes the method and restores the enclosing method's
	 * counters from the entry its visit pushed.
	 */
	public void endVisit(MethodDeclaration node) {
		xmlContent.append("<metrics cc=\"");
		xmlContent.append(cyclomatic);
		xmlContent.append("\"");
		xmlContent.append(" cm=\"");
		xmlContent.append(nbcomments);
		xmlContent.append("\"");
		xmlContent.append(" vars=\"");
		xmlContent.append(nbvars);
		xmlContent.append("\"");
		xmlContent.append(" loc=\"");
		xmlContent.append(nbstmts);
		xmlContent.append("\"/>");
		xmlContent.append("</method>");
		int[] enclosing = enclosingMethods.pop();
		nbstmts = enclosing[0];
		cyclomatic = enclosing[1];
		nbcomments = enclosing[2];
		nbvars = enclosing[3];
	}

	/**
	 * Builds "(type,type)" from the generic declaration's parameters, erased. A call through
	 * List<String> to add(E) therefore gives "(java.lang.Object)", and a null binding gives "()".
	 */
	public static String getBinaryName(IMethodBinding resolved) {
		if (resolved == null) {
			return "()";
		}
		IMethodBinding declaration = resolved.getMethodDeclaration();
		ITypeBinding[] paramTypes = declaration.getParameterTypes();
		String signature = "(";
		for (int index = 0; index < paramTypes.length; index++) {
			if (index > 0) {
				signature += ",";
			}

			signature += fullyQualifiedName(paramTypes[index].getErasure());
		}
		signature += ")";
		return xmlEscapeText(signature);
	}

	/**
	 * Turns the binary name into slash form, so "java.util.Map$Entry" becomes
	 * "java/util/Map$Entry".
	 */
	public static String getBinaryName(ITypeBinding resolved) {
		String signature = resolved.getBinaryName().replace('.', '/');
		return xmlEscapeText(signature);
	}

	/**
	 * Writes a dm element for each resolved call, holding the declaring type and the name plus
	 * erased signature. Because it is written while the body is being walked, it lands inside the
	 * current method element. Calls whose binding cannot be resolved leave no trace.
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		IMethodBinding methodBinding = node.resolveMethodBinding();
		if (methodBinding != null) {
			String signature = getBinaryName(methodBinding);
			String type = fullyQualifiedName(methodBinding.getDeclaringClass());
			xmlContent.append("<dm p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			if (methodBinding.isConstructor()) {
				xmlContent.append(methodBinding.getDeclaringClass().getName());
				xmlContent.append(signature);
			} else {
				xmlContent.append(methodBinding.getName());
				xmlContent.append(signature);
			}
			xmlContent.append("\"/>\n");
		}
		return super.visit(node);
	}

	/**
	 * A constructor call is recorded like a method call, with the declaring class's simple name
	 * standing in for the method name, for example "ArrayList(int)".
	 */
	@Override
	public boolean visit(ClassInstanceCreation node) {
		IMethodBinding methodBinding = node.resolveConstructorBinding();
		if (methodBinding != null) {
			String signature = getBinaryName(methodBinding);
			String type = fullyQualifiedName(methodBinding.getDeclaringClass());
			xmlContent.append("<dm p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			xmlContent.append(xmlEscapeText(methodBinding.getDeclaringClass().getName() + signature));
			xmlContent.append("\"/>\n");
		}
		return super.visit(node);
	}

	/**
	 * this(...) is counted as a statement; like super(...), it writes no dm element.
	 */
	@Override
	public boolean visit(ConstructorInvocation node) {
		addstmt();
		return super.visit(node);
	}


	@Override
	public boolean visit(VariableDeclarationExpression node) {
		return super.visit(node);
	}

	@Override
	public boolean visit(SuperFieldAccess node) {
		return super.visit(node);
	}

	/**
	 * Simple and qualified names go through one shared handler that returns true, so traversal
	 * continues below them.
	 */
	public final boolean visit(SimpleName node) {
		return visitNameNode(node);
	}

	public final boolean visit(QualifiedName node) {
		return visitNameNode(node);
	}

	private boolean visitNameNode(Name node) {
		return true;
	}

	/**
	 * A method counts as a getter when its name is "get" or "is" plus a field of its own class,
	 * ignoring case, it takes no parameters and it does not return void. Example: field count and
	 * int getCount() match, while getCount(int) does not.
	 */
	private boolean isAccessor(IMethodBinding method) {
		if (isAccessMethod("get", method) || isAccessMethod("is", method)) {
			if (method.getParameterTypes().length != 0
					|| method.getReturnType().getName().equals("void")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * A method counts as a setter when its name is "set" plus a field of its own class, it takes
	 * exactly one parameter and it returns void. void setCount(int) matches, while a setCount(int)
	 * that returns the object does not.
	 */
	private boolean isMutator(IMethodBinding method) {
		if (isAccessMethod("set", method)) {
			if (method.getParameterTypes().length != 1
					|| !method.getReturnType().getName().equals("void")) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Only fields declared in the method's own class are checked, not inherited ones. The
	 * comparison ignores case, so getcount and GETCOUNT both match a field named count.
	 */
	private boolean isAccessMethod(String prefix, IMethodBinding method) {
		ITypeBinding type = method.getDeclaringClass();
		for (IVariableBinding field : type.getDeclaredFields()) {
			if (method
					.getName()
					.equalsIgnoreCase(
							prefix
									+ field.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the type declares a type parameter whose name equals param exactly.
	 */
	private boolean isGenericParam(String param, ITypeBinding type) {
		for (ITypeBinding generic : type.getTypeParameters()) {
			if (generic.getName().equals(param)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Handles explicit accesses such as this.x or obj.x; a bare field name is a SimpleName node
	 * and is not recorded here. Writes use fm and reads use f.
	 */
	@Override
	public boolean visit(FieldAccess node) {
		IVariableBinding variableBinding = node.resolveFieldBinding();
		
		Boolean isAsign = false;
		
		// The identity check makes only the assignment target a write: this.x = y and this.x += 1
		// are writes, while y = this.x stays a read.
		if(node.getParent() instanceof Assignment && ((Assignment) node.getParent()).getLeftHandSide() == node)
			isAsign = true;
		if(node.getParent() instanceof PostfixExpression){
			PostfixExpression pse=(PostfixExpression)node.getParent();
			if(pse.getOperator().toString() == "++" || pse.getOperator().toString() ==	 "--")
				isAsign = true;		
		}
		if(node.getParent() instanceof PrefixExpression){
			PrefixExpression pre=(PrefixExpression)node.getParent();
			if(pre.getOperator().toString() == "++" || pre.getOperator().toString() ==	 "--"){
				isAsign = true;
			}
		}
		
		// Unresolved field accesses are skipped; the declaring type and the field name are written
		// for resolved ones.
		if (variableBinding != null) {
			String type = fullyQualifiedName(variableBinding.getDeclaringClass());
			String name = variableBinding.getName();
			if(isAsign)
              xmlContent.append("<fm p=\"");
			else
				xmlContent.append("<f p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			xmlContent.append(name);
			xmlContent.append("\"/>\n");
		}
	
		return super.visit(node);
	}

	/**
	 * Writes each enum constant as a field element with the type "int", its line, its visibility
	 * and its Javadoc line count. It returns true, so the constructor arguments and any body of
	 * the constant are visited as well.
	 */
	public boolean visit(EnumConstantDeclaration node) {

		String name = node.getName().toString();
		String fieldtype = "int";
		IVariableBinding variableBinding = node.resolveVariable();

		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		xmlContent.append("<field name=\"");
		xmlContent.append(name);
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\"");
		xmlContent.append(" type=\"");
		xmlContent.append(fieldtype);
		xmlContent.append("\"");
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\" ");
		// This local shadows the nbcomments field, so the current method's comment count is not
		// affected.
		int nbcomments=0;
		if(node.getJavadoc() != null){	
		int cstartLineNumber = compilationUnit.getLineNumber( node.getJavadoc().getStartPosition()) - 1;
		int cendLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
		nbcomments = cendLineNumber - cstartLineNumber;
		}
		xmlContent.append(" c=\"");
		xmlContent.append(nbcomments);
		xmlContent.append("\" ");
		xmlContent.append(">\n");
		
		try {
			if (variableBinding != null) {

				if (variableBinding.getAnnotations().length > 0) {
					IAnnotationBinding[] annotationBinds = variableBinding.getAnnotations();
					xmlContent.append("<annotations>");
					for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
						xmlContent.append("<annotation name=\"");
						xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
						xmlContent.append("\"/>");
					}
					xmlContent.append("</annotations>");
				}

			}
		} catch (Exception e) {
		}
		xmlContent.append("</field>\n");
		return true;
	}

	
	/**
	 * Closes the element opened for an annotation member. No metrics element is written, because
	 * this node never pushed counters.
	 */
	public void endVisit(AnnotationTypeMemberDeclaration node) {
		xmlContent.append("</method>\n");
	}
	
	/**
	 * Writes an annotation type member in the same shape as a method element, without the cons,
	 * get and set attributes. Its return type is not erased before naming.
	 */
	@Override
	public boolean visit(AnnotationTypeMemberDeclaration node) {
		int startLineNumber;
		int endLineNumber;
		
		if(node.getJavadoc() != null){	
			startLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()) - 1;
			endLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
			nbcomments = endLineNumber - startLineNumber;
			}

		IMethodBinding methodBinding = node.resolveBinding();

		String methodSignature = "";
		String genericParams = "";
		if (methodBinding != null) {
			methodSignature = getBinaryName(methodBinding);
		}
		if (methodBinding != null) {
			ITypeBinding[] typeParams = methodBinding.getTypeParameters();
			if (typeParams.length > 0) {
				genericParams = "<";
				int i = 1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams += iTypeBinding.getName();
					if (i < typeParams.length) {
						genericParams += ",";
					}
				}
				genericParams = ">";
			}
		}

		startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		int nodeLength = node.getLength();
		endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + nodeLength) - 1;
		xmlContent.append("<method name=\"");
			xmlContent.append(node.getName().getIdentifier());
			xmlContent.append(getBinaryName(methodBinding));
		
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\"");
		xmlContent.append(" e=\"");
		xmlContent.append(endLineNumber);
		xmlContent.append("\"");
		
		boolean isNative = (node.getModifiers() & Modifier.NATIVE) != 0;
		boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
		boolean isSync = (node.getModifiers() & Modifier.SYNCHRONIZED) != 0;
		addFlag("n", isNative);
		addFlag("sta", isStatic);
		addFlag("sync", isSync);
	
		// Java annotation members cannot declare type parameters, so this test is false for them
		// and no g attribute is written.
		if (methodBinding != null && methodBinding.isGenericMethod()) {
			xmlContent.append(" g=\"");
			xmlContent.append(xmlEscapeText(genericParams));
			xmlContent.append("\" ");
		}
		

		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\"");
		
		if (methodBinding != null && methodBinding.getReturnType() != null) {
			xmlContent.append(" return=\"");
			xmlContent.append(fullyQualifiedName(methodBinding.getReturnType()));
			xmlContent.append("\" ");
		}
		xmlContent.append(" signature=\"");
		xmlContent.append(methodSignature);
		xmlContent.append("\">");
		
		try {
			if (methodBinding != null) {
				if (methodBinding.getAnnotations().length > 0) {
					IAnnotationBinding[] annotationBinds = methodBinding.getAnnotations();
					xmlContent.append("<annotations>");
					for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
						xmlContent.append("<annotation name=\"");
						xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
						xmlContent.append("\"/>");
					}
					xmlContent.append("</annotations>");
				}

			}
		} catch (Exception e) {
		}

		// Annotation members take no parameters in Java, so no params element comes out of this
		// block for them.
		try {
			ITypeBinding params[] = methodBinding.getParameterTypes();
			if (methodBinding != null && (params.length) > 0) {
				xmlContent.append("<params>");
				for (int i = 0; i < params.length; i++) {
					ITypeBinding curr = params[i];
					xmlContent.append("<param type=\"");
					xmlContent.append(fullyQualifiedName(curr));
					xmlContent.append("\"/>");
				}
				xmlContent.append("</params>");
			}
		} catch (Exception e) {
		}
		return super.visit(node);
	}

	/**
	 * Writes one field element per fragment, and all fragments share the declaration's line,
	 * modifiers and Javadoc. private int a, b; gives two field elements with the same s value and
	 * vis "private".
	 */
	@Override
	public boolean visit(FieldDeclaration fd) {

		for (Object f : fd.fragments()) {
			if (f instanceof VariableDeclarationFragment) {
				VariableDeclarationFragment vf = (VariableDeclarationFragment) f;
				 String name;
				 String fieldtype="";
				 IVariableBinding variableBinding=vf.resolveBinding();
				// The type is erased, so List<String> is written as "java.util.List"; an
				// unresolved binding leaves the type as an empty string.
				if (variableBinding!=null && variableBinding.getType()!=null) {
			     fieldtype = fullyQualifiedName(variableBinding.getType().getErasure());
				}
				name = vf.getName().toString();
				int startLineNumber = compilationUnit.getLineNumber(fd.getStartPosition()) - 1;
				boolean isFinal = (fd.getModifiers() & Modifier.FINAL) != 0;
				boolean isStatic = (fd.getModifiers() & Modifier.STATIC) != 0;
				xmlContent.append("<field name=\"");
				xmlContent.append(name);
				xmlContent.append("\"");
				xmlContent.append(" s=\"");
				xmlContent.append(startLineNumber);
				xmlContent.append("\"");
				xmlContent.append(" type=\"");
				xmlContent.append(fieldtype);
				xmlContent.append("\"");
				xmlContent.append(" vis=\"");
				xmlContent.append(getVisibility(fd.getModifiers()));
				xmlContent.append("\" ");
				 addFlag("fin", isFinal);
				 addFlag("sta", isStatic);
				 int nbcomments=0;
					if(fd.getJavadoc() != null){	
					int cstartLineNumber = compilationUnit.getLineNumber( fd.getJavadoc().getStartPosition()) - 1;
					int cendLineNumber = compilationUnit.getLineNumber(fd.getJavadoc().getStartPosition() + fd.getJavadoc().getLength()) - 1;
					nbcomments = cendLineNumber - cstartLineNumber;
					}
					xmlContent.append(" c=\"");
					xmlContent.append(nbcomments);
					xmlContent.append("\" ");
					
				xmlContent.append(">\n");
					// Annotations are read from each fragment's variable binding; a fragment
					// without a binding gets no annotations element.
					if(variableBinding != null)
				try {

						IAnnotationBinding[] annotationBinds = variableBinding.getAnnotations();
						if  (annotationBinds.length > 0){
							xmlContent.append("<annotations>");
							for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
								xmlContent.append("<annotation name=\"");
								xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
								xmlContent.append("\"/>");
							}
							xmlContent.append("</annotations>");
						}

					
				} catch (Exception e) {
				}
				xmlContent.append("</field>\n");
			}
		}
		// True lets the traversal reach the fragments and initializers, which count variables and
		// write dm elements for calls made in initializers.
		return super.visit(fd);
	}

	/**
	 * Writes the attribute for both true and false, in the form ` name ="true"`; callers that want
	 * it only when set, such as get and set, call it only with true.
	 */
	public void addFlag(String name, Boolean value) {
		if (value) {
			xmlContent.append(" " + name + " =\"" + "true" + "\"");
		} else {
			xmlContent.append(" " + name + " =\"" + "false" + "\"");
		}
	}

	@Override
	public boolean visit(PackageDeclaration node) {
		// Stored for use as the name prefix of types whose binding cannot be resolved.
		currentPackage = node.getName().getFullyQualifiedName();
		return super.visit(node);
	}

	/**
	 * Checks public, then protected, then private, and falls back to "package" when none of these
	 * modifiers is written.
	 */
	private String getVisibility(int methodModifiers) {
		if ((methodModifiers & Modifier.PUBLIC) != 0) {
			return "public";
		}
		if ((methodModifiers & Modifier.PROTECTED) != 0) {
			return "protected";
		}
		if ((methodModifiers & Modifier.PRIVATE) != 0) {
			return "private";
		}
		return "package";
	}
	
	
	/**
	 * Opens a type element of kind enum, closed by the matching endVisit. When the binding is
	 * unresolved, only the name, line and visibility are written before the tag is closed.
	 */
	@Override
	public boolean visit(EnumDeclaration node) {
		
		// Fallback name, used only when there is no binding.
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null) {
			qualifiedName = fullyQualifiedName(typeBind);
		}
		
		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		xmlContent.append("<type name=\"");
		xmlContent.append(qualifiedName);
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\" ");
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\" ");
		String kind = "enum";
		if (typeBind != null) {
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;
			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			addFlag("dep", typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());
			
			 int nbcomments=0;
				if(node.getJavadoc() != null){	
				int cstartLineNumber = compilationUnit.getLineNumber( node.getJavadoc().getStartPosition()) - 1;
				int cendLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
				nbcomments = cendLineNumber - cstartLineNumber;
				}
				xmlContent.append(" c=\"");
				xmlContent.append(nbcomments);
				xmlContent.append("\">\n");
			
			if (typeBind != null) {
				try {
					IAnnotationBinding[] annotationBinds = typeBind.getAnnotations();
					if (annotationBinds.length > 0) {
						xmlContent.append("<annotations>\n");
						for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
							xmlContent.append("<annotation name=\"");
							xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
							xmlContent.append("\"/>\n");
						}
						xmlContent.append("</annotations>");
					}

				} catch (Exception e) {
				}
			}
			
		} else {
			xmlContent.append(">\n");
		}
		
		return super.visit(node);
	}
	

	/**
	 * Opens a type element for a class or interface, closed by the matching endVisit. It writes
	 * the header attributes and then extends, interfaces and annotations children; returning true
	 * makes the members' elements nest inside it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean visit(TypeDeclaration node) {
		String genericParams = "";
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null) {
			qualifiedName = fullyQualifiedName(typeBind);
		}
		
		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		xmlContent.append("<type name=\"");
		xmlContent.append(qualifiedName);
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\" ");
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\" ");
		String kind = "class";
		if (typeBind != null) {
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;
			// An interface declaration is recognised from the syntax node; the other kinds are
			// read from the binding.
			if (node.isInterface()) {
				kind = "interface";
			} else if (typeBind.isEnum()) {
				kind = "enum";
			} else if (typeBind.isAnnotation()) {
				kind = "annotation";
			}
			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			addFlag("dep", typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());
			
			 int nbcomments=0;
				if(node.getJavadoc() != null){	
				int cstartLineNumber = compilationUnit.getLineNumber( node.getJavadoc().getStartPosition()) - 1;
				int cendLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
				nbcomments = cendLineNumber - cstartLineNumber;
				}
				xmlContent.append(" c=\"");
				xmlContent.append(nbcomments);
				xmlContent.append("\" ");
			// Joins the type parameter names, so class Pair<A, B> gives "<A,B>", written as the g
			// attribute only for generic types.
			ITypeBinding[] typeParams = typeBind.getTypeParameters();
			if (typeParams.length > 0) {
				genericParams = "<";
				int i = 1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams += iTypeBinding.getName();
					if (i < typeParams.length) {
						genericParams += ",";
					}
					i++;
				}
				genericParams = genericParams + ">";
			}
			if (typeBind.isGenericType()) {
				xmlContent.append(" g=\"");
				xmlContent.append(xmlEscapeText(genericParams));
				xmlContent.append("\" ");
			}
			xmlContent.append(">\n");

			/*
			 * Superclass
			 */

			if (node.getSuperclassType() != null) {

				ITypeBinding binding = node.getSuperclassType()
						.resolveBinding();
				if (binding != null) {
					xmlContent.append("<extends>\n");
					String baseClass = fullyQualifiedName(binding);
					xmlContent.append("<extend  name=\"");
					xmlContent.append(baseClass);
					xmlContent.append("\">");
					xmlContent.append("</extend></extends>\n");
				}
			}
			/*
			 * Interfaces
			 */
			try {
				// Interfaces come from the binding, so an interface declaration lists the
				// interfaces it extends here.
				ITypeBinding interfaceBinds[] = typeBind.getInterfaces();

				if (interfaceBinds.length > 0) {
					xmlContent.append("<interfaces>\n");
					for (ITypeBinding iTypeBinding : interfaceBinds) {
						xmlContent.append("<interface name=\"");
						xmlContent.append(fullyQualifiedName(iTypeBinding));
						xmlContent.append("\"/>\n");
					}
					xmlContent.append("</interfaces>");
				}
			} catch (Exception e) {

			}
			/*
			 * Annotation
			 */
			try {
				IAnnotationBinding[] annotationBinds = typeBind.getAnnotations();
				if (annotationBinds.length > 0) {
					xmlContent.append("<annotations>\n");
					for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
						xmlContent.append("<annotation name=\"");
						xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
						xmlContent.append("\"/>\n");
					}
					xmlContent.append("</annotations>");
				}
			} catch (Exception e) {

			}

		} else {
			xmlContent.append(">\n");
		}
		
		return super.visit(node);
	}

	/**
	 * Opens a type element of kind annotation, in the same format as classes but without extends
	 * or interfaces children.
	 */
	@Override
	public boolean visit(AnnotationTypeDeclaration node) {
		String genericParams = "";
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null) {
			qualifiedName = fullyQualifiedName(typeBind);
		}

		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		xmlContent.append("<type name=\"");
		xmlContent.append(qualifiedName);
		xmlContent.append("\"");
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\" ");
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\" ");
		String kind = "annotation";
		if (typeBind != null) {
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;

			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			addFlag("dep", typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());

			int nbcomments=0;
			if(node.getJavadoc() != null){	
			int cstartLineNumber = compilationUnit.getLineNumber( node.getJavadoc().getStartPosition()) - 1;
			int cendLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
			nbcomments = cendLineNumber - cstartLineNumber;
			}
			xmlContent.append(" c=\"");
			xmlContent.append(nbcomments);
			xmlContent.append("\" ");
			
			// Java annotation types cannot declare type parameters, so this array is empty and no
			// g attribute is written.
			ITypeBinding[] typeParams = typeBind.getTypeParameters();
			if (typeParams.length > 0) {
				genericParams = "<";
				int i = 1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams += iTypeBinding.getName();
					if (i < typeParams.length) {
						genericParams += ",";
					}
				}
				genericParams = genericParams + ">";
			}
			if (typeBind.isGenericType()) {
				xmlContent.append(" g=\"");
				xmlContent.append(xmlEscapeText(genericParams));
				xmlContent.append("\" ");
			}
			xmlContent.append(">\n");

			try {
				IAnnotationBinding[] annotationBinds = typeBind.getAnnotations();
				if (annotationBinds.length > 0) {
					xmlContent.append("<annotations>\n");
					for (IAnnotationBinding iAnnotationBinding : annotationBinds) {
						xmlContent.append("<annotation name=\"");
						xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
						xmlContent.append("\"/>\n");
					}
					xmlContent.append("</annotations>");
				}
			} catch (Exception e) {
			}
		} else {
			xmlContent.append(">\n");
		}
		return super.visit(node);
	}
	

	/**
	 * Each type kind closes its element after all of its members have been visited, so nested
	 * types appear inside their outer type's element.
	 */
	@Override
	public void endVisit(TypeDeclaration node) {
		xmlContent.append("\n</type>");
		super.endVisit(node);
	}
	@Override
	public void endVisit(EnumDeclaration node) {
		xmlContent.append("\n</type>");
		super.endVisit(node);
	}

	@Override
	public void endVisit(AnnotationTypeDeclaration node) {
		xmlContent.append("\n</type>");
		super.endVisit(node);
	}

	/**
	 * Returns the text written so far, beginning with the root tag; it can be called at any time
	 * without changing the buffer.
	 */
	public String getXMLContent() {
		return xmlContent.toString();
	}

}
