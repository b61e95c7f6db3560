/*
 * Walks a JDT syntax tree and builds XML text in one buffer. It writes a type element for each
 * class, interface, enum or annotation declaration, a field element per field fragment or enum
 * constant, and a method element per method or annotation member. Inside a method element it
 * records calls, constructor calls and field reads or writes as they are met, then, on leaving the
 * method, appends a metrics element with complexity, comment, operand, operator, variable and
 * statement counts. Per-method counters are reset on entering a method and saved on a stack while
 * a nested method is visited. The compilationUnit field must be set before traversal because line
 * numbers come from it.
 */
package mibelix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CharacterLiteral;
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
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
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

/**
 * Keeps one set of per-method counters in instance fields, so a single instance serves one
 * traversal at a time. Opening tags are written in visit methods and closed in the matching
 * endVisit, so the nesting of the output follows the nesting of the tree.
 */
@SuppressWarnings("restriction")
public class MethodVisitor extends ASTVisitor {

	List<MethodDeclaration> methods=new ArrayList<MethodDeclaration>();
	/**
	 * The single output buffer that every visit appends to, starting with the root start tag
	 * written by the constructor.
	 */
	StringBuilder xmlContent;
	/**
	 * Maps an identifier or literal text to its use count within the current method; keys come
	 * from declarations, parameters, the method name and literals, and later simple-name uses
	 * raise existing keys.
	 */
	private Map<String, Integer> operands=new HashMap<String,Integer>();
	/**
	 * Maps an operator token or statement keyword, such as "+", "if" or "()", to the number of
	 * times it occurs in the current method.
	 */
	private Map<String, Integer> operators=new HashMap<String,Integer>();
	/**
	 * Names of the fields declared directly by the current method's class; visit(SimpleName)
	 * checks identifiers against this set to emit field read or write elements.
	 */
	private HashSet<String> fields=new HashSet<String>();	
	// for each method being visited, the counts, fields and class of the method whose body holds it, put back at its end
	private Deque<Object[]> enclosingMethods=new ArrayDeque<Object[]>();
	/**
	 * Statement count for the current method, reported in the loc attribute.
	 */
	int nbstmts = 0;
	/**
	 * Comment line count for the current method, starting from its javadoc lines.
	 */
	int nbcomments = 0;
	/**
	 * Number of variable declaration fragments seen since the current method started.
	 */
	int nbvars = 0;
	/**
	 * Set from the package declaration and used as a name prefix only when a type binding does not
	 * resolve.
	 */
	String currentPackage;
	/**
	 * Qualified name of the declaring class of the current method, written as the p attribute of
	 * field access elements found by simple name.
	 */
	String currentClass;
	
	/**
	 * Starts at one per method and gains one per loop, if, non-default case, catch, conditional
	 * expression and scanned "&&" or "||".
	 */
	private int cyclomatic;
	/**
	 * Must be assigned before the tree is visited, since comment and declaration line numbers are
	 * looked up through it.
	 */
	public CompilationUnit compilationUnit;
	
	/**
	 * Opens the root element, so the buffer text always begins with it.
	 */
	public MethodVisitor(){
		this.xmlContent=new StringBuilder("<root>");
	}
	
	/**
	 * Replaces the five XML special characters with entities and writes any char above 0x7e as a
	 * decimal reference, so "a<é" becomes "a&lt;&#233;". The argument must not be null.
	 */
	static String xmlEscapeText(String t) {
		if (t == "") return t;
	    StringBuilder sb = new StringBuilder();
	    for(int i = 0; i < t.length(); i++){
	        char c = t.charAt(i);
	        switch(c){
	        case '<': sb.append("&lt;"); break;
	        case '>': sb.append("&gt;"); break;
	        case '\"': sb.append("&quot;"); break;
	        case '&': sb.append("&amp;"); break;
	        case '\'': sb.append("&apos;"); break;
	        default:
	          // The loop works on UTF-16 char units, so each unit above 0x7e gets its own numeric
	          // reference.
	          if(c>0x7e) {
	            sb.append("&#"+((int)c)+";");
	          }else
	            sb.append(c);
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Cuts a type name at its first '<', so "List<String>" becomes "List". A name with no '<', or
	 * one that starts with '<', is returned unchanged.
	 */
	public static String getRawType(String type) {
		if (type.indexOf('<')>0) return type.substring(0, type.indexOf('<'));
		return type;
	}
	
	// Operands start at zero when first declared; other keys count from one.
	private void updateMap(Map<String,Integer> map, String key) {
		if (map.containsKey(key))
			map.put(key, map.get(key)+1);
		else if (map.equals(operands))
			map.put(key, 0);
		else
			map.put(key, 1);
	}
		
	/**
	 * Returns the live operands map of the current method. After a top-level method ends this map
	 * is empty, because endVisit clears it and restores the same object.
	 */
	public Map<String,Integer> getOperands(){
		Map<String,Integer> copy=new HashMap<String, Integer>();
		for (String key: operands.keySet())
			copy.put(key, operands.get(key)-1);
		return operands;
	}
	
	/**
	 * Builds the package, then each enclosing class followed by '$', then the raw type name. For a
	 * class Inner nested in Outer in package p, this gives "p.Outer$Inner". It returns null for a
	 * null or anonymous type.
	 */
	public static String fullyQualifiedName(ITypeBinding type) {
		
		if (type==null)	return null;
		if (type.isAnonymous()) return null;
		// Array bindings are unwrapped here so the package and nesting come from the element type.
		ITypeBinding baseType = type.isArray()?type.getElementType():type;
		IPackageBinding typePackage = baseType.getPackage();
		String result = "";
		// Types in the unnamed package get no package prefix.
		if (typePackage!=null && !typePackage.isUnnamed()) {
			String pkgName = typePackage.getName();
			result = pkgName+".";
		}
		String enclosingClasses="";
		ITypeBinding declaringClass=baseType;
		// Walks outward through the declaring classes, prepending each one, so the outermost class
		// ends up first.
		while (declaringClass.isNested())
		{
			declaringClass=declaringClass.getDeclaringClass();
			enclosingClasses=getRawType(declaringClass.getName())+"$"+enclosingClasses;
		}
		// The last part is taken from the original type rather than the element type, so an array
		// keeps its brackets, as in "java.lang.String[]".
		result+=enclosingClasses+getRawType(type.getName());
		return xmlEscapeText(result);
	}
	
	/**
	 * Gives the same result as fullyQualifiedName but without the package, so p.Outer.Inner
	 * becomes "Outer$Inner".
	 */
	public static String fullyQualifiedName2(ITypeBinding type) {
		
		if (type==null)	return null;
		if (type.isAnonymous()) return null;
		ITypeBinding baseType = type.isArray()?type.getElementType():type;
		String result = "";
		String enclosingClasses="";
		ITypeBinding declaringClass=baseType;
		while (declaringClass.isNested())
		{
			declaringClass=declaringClass.getDeclaringClass();
			enclosingClasses=getRawType(declaringClass.getName())+"$"+enclosingClasses;
		}
		result+=enclosingClasses+getRawType(type.getName());
		return xmlEscapeText(result);
	}
	
	/**
	 * Immediate visit for all conditional expressions.
	 * @param ex the epression.
	 */
	private void inspectExpression(String ex) {
		// Scans the expression's source text for doubled '&' or '|'. Each "&&" adds one to the "&"
		// operator and one branch, and each "||" does the same for "|". For "a && b || c",
		// complexity rises by two.
		if (ex == null)
			return;
		char[] chars = ex.toCharArray();
		// Stops one char before the end so that the look-ahead at i+1 stays inside the array. A
		// single '&' or '|' is skipped because its neighbour differs.
		for (int i=0; i<chars.length-1; i++) {
			char next = chars[i];
			if (next == '&' || next == '|') {
				if (next != chars[i+1])
					continue;
				updateMap(operators, String.valueOf(next));
				cyclomatic++;
			}
		}
	}

	/**
	 * Each line comment adds exactly one comment line.
	 */
	public boolean visit(LineComment node) {
		this.nbcomments++;
		return true;
	}
	
	public boolean visit(BlockComment node) {
		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		int endLineNumber = compilationUnit.getLineNumber(node.getStartPosition() + node.getLength()) - 1;
		this.nbcomments += (endLineNumber - startLineNumber);

		return true;
	}
	
	/**
	 * The single place where the statement count grows; the visits below that call it each count
	 * their node as one statement and continue into the children.
	 */
	private void addstmt() {
		this.nbstmts++;
	}
	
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
	 * Blocks are not counted, so braces alone add nothing; the statements inside are counted one
	 * by one.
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
	
	/**
	 * The switch itself counts once; its branches are counted by visit(SwitchCase).
	 */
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
	 * Increment the cyclomatic complexity for each catch clause
	 * in the AST.
	 */
	@Override
	public boolean visit(CatchClause node) {
		cyclomatic++;
		return super.visit(node);
	}

	/**
	 * Increment the cyclomatic complexity for each conditional expression
	 * in the AST.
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
	 * Count the loop as a statement, a branch and an operator.
	 */
	@Override
	public boolean visit(DoStatement node) {
		addstmt();
		cyclomatic++;
		updateMap(operators, "do");
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}
	
	  /**
	   * Returning true lets the loop variable, the iterated expression and the body be visited.
	   * Only the iterated expression is scanned for "&&" or "||".
	   */
	  @Override
	public boolean visit(EnhancedForStatement node) {
		addstmt();
		cyclomatic++;
		updateMap(operators, "ehfor");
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
		updateMap(operators, "for");
		// The condition is null for a loop such as for(;;), so the guard skips the scan, but the
		// branch and the "for" operator are still counted.
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}


	/**
	 * Count the if statement as a statement, a branch and an operator.
	 */
	@Override
	public boolean visit(IfStatement node) {
		addstmt();
		cyclomatic++;
		updateMap(operators, "if");
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Count case labels as operators; each non-default case adds a branch.
	 */
	@Override
	public boolean visit(SwitchCase node) {
		// A switch with three case labels and a default adds 3 to the complexity, while the
		// default is only counted as an operator.
		if (!node.isDefault()) {
			updateMap(operators, "case");
			cyclomatic++;
		}else {
			updateMap(operators, "default");
		}
		return super.visit(node);
	}

	/**
	 * Count the loop as a statement, a branch and an operator.
	 */
	@Override
	public boolean visit(WhileStatement node) {
		addstmt();
		cyclomatic++;
		updateMap(operators, "while");
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Count the statement and any short-circuit operators in its expression.
	 */
	@Override
	public boolean visit(ExpressionStatement node) {
		// The whole expression text is scanned, so "x = a && b;" adds one branch on top of the
		// statement.
		addstmt();
		Expression ex = node.getExpression();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}

	/**
	 * Count the declared variable and record its name as an operand.
	 */
	@Override
	public boolean visit(VariableDeclarationFragment node) {
		// Also runs for fragments of field declarations and for-loop initializers, because those
		// visits continue into their children. The name enters operands at zero, and visiting the
		// fragment's own SimpleName child then raises it to one, so "int x; x++;" leaves x at 2.
		nbvars++;	
		SimpleName name = node.getName();
		updateMap(operands, name.getIdentifier());
		Expression ex = node.getInitializer();
		if (ex != null) {
			inspectExpression(ex.toString());
		}
		return super.visit(node);
	}
	
	  @Override
	public boolean visit(MethodDeclaration node) {
		// The fields set is copied because it is cleared just below. For a top-level method the
		// saved maps are the same objects that endVisit later clears, so restoring them leaves
		// empty maps for the next method.
		enclosingMethods.push(new Object[] {nbstmts, cyclomatic, nbcomments, nbvars, operands, operators, new HashSet<String>(fields), currentClass});
		//a method in another's body counts its own operands and operators
		if (enclosingMethods.size()>1) {
			operands=new HashMap<String,Integer>();
			operators=new HashMap<String,Integer>();
		}
		// Refilled from the declaring class further down; if the binding does not resolve, the set
		// stays empty and no field access is found by simple name.
		fields.clear();
		this.nbstmts=0;
		// One counts the single path through a method with no branches.
		this.cyclomatic=1;
		this.nbcomments=0;
		this.nbvars=0;
		
		// The method name and each parameter name enter at zero. The SimpleName visits of those
		// same nodes later raise each one to one, so m(int a) starts its body with m and a both at
		// 1.
		updateMap(operands, node.getName().getIdentifier());
		for (Object param: node.parameters()) 
		{
			updateMap(operands, ((SingleVariableDeclaration) param).getName().getIdentifier());
		}
		
	    //add comments count
		if (node.getJavadoc()!=null)
		{
			int startLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()) - 1;
			int endLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
			nbcomments = endLineNumber - startLineNumber;
		}
		
		if (node.getName().getIdentifier().equals("testCheckValidLicense"))
			this.nbvars=0;
		
		// The binding is null when the tree was parsed without bindings; in that case the
		// signature, return type, flags and parameter list below are left out.
		IMethodBinding methodBinding = node.resolveBinding();
		String methodSignature="";
		if (methodBinding!=null)
		{
			// Holds the parenthesised, comma-separated list of erased, qualified parameter types,
			// written later as the signature attribute.
			methodSignature=getBinaryName(methodBinding);
		}
		
		//Each method should contains package and class name
		String genericParams="";
		if (methodBinding!=null)
		{
			// Only fields declared directly by this class are added; inherited fields are not.
			ITypeBinding declaringClass=methodBinding.getDeclaringClass();
			if (declaringClass!=null){
				this.currentClass=fullyQualifiedName(declaringClass);
				IVariableBinding[] variables = declaringClass.getDeclaredFields();
				for (int i = 0; i < variables.length; i++) {
					fields.add(variables[i].getName());
				}
			}
			
			//Each method should contains g=""
			ITypeBinding[] typeParams=methodBinding.getTypeParameters();
			// A method declared with <K,V> yields "<K,V>", with commas only between names, and it
			// is escaped when written.
			if (typeParams.length>0){
				genericParams="<";
				int i=1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams+=iTypeBinding.getName();
					if (i<typeParams.length){
						genericParams+=",";
					}
					i++;
				}
				genericParams+=">";			
			}
		}		
		
		// The start uses the extended position, so leading comments and the javadoc are included.
		// The end is the line of the position just past the node. Neither value is reduced by one
		// here.
		int startLineNumber = compilationUnit.getLineNumber(compilationUnit.getExtendedStartPosition(node));
		int nodeLength = node.getLength();
		int endLineNumber = compilationUnit.getLineNumber(
				node.getStartPosition() + nodeLength);
		
		// The name attribute is the method name plus its parameter list, such as
		// "foo(java.lang.String,java.util.List)". Without a binding it becomes the bare name
		// followed by "()", whatever parameters the method has.
		xmlContent.append("<method name=\"");
		if (methodBinding!=null){
			xmlContent.append(methodBinding.getName() + getBinaryName(methodBinding));
		}
		else{
			xmlContent.append(node.getName() + getBinaryName(methodBinding));
		}
		xmlContent.append("\"");
		
		// Holds the same signature with simple type names, such as "foo(String,List)".
		xmlContent.append(" name2=\"");
		if (methodBinding!=null){
			xmlContent.append(methodBinding.getName() + getBinaryName2(methodBinding));
		}
		else{
			xmlContent.append(node.getName() + getBinaryName2(methodBinding));
		}
		xmlContent.append("\"");
		
		//s ------->															startLineNumber
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\"");
		//e ------->															endLineNumber
		xmlContent.append(" e=\"");
		xmlContent.append(endLineNumber);
		xmlContent.append("\"");
		
		// The cons attribute is written only for constructors, so other methods have no cons
		// attribute at all.
		if (methodBinding!=null && methodBinding.isConstructor()){
			addFlag("cons", node.isConstructor());
		}
		
		boolean isNative = (node.getModifiers() & Modifier.NATIVE) != 0;
		boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
		boolean isSync = (node.getModifiers() & Modifier.SYNCHRONIZED) != 0;
		// Each flag is always written as true or false, with a space before '=', which XML allows.
		addFlag("n", isNative);
		addFlag("sta", isStatic);
		addFlag("sync", isSync);
		
		//g
		if (methodBinding!=null && methodBinding.isGenericMethod()){
			xmlContent.append(" g=\"");
			xmlContent.append(xmlEscapeText(genericParams));
			xmlContent.append("\" ");
		}
		
		//get
		if (methodBinding!=null && isAccessor(methodBinding)){
			addFlag("get", true);
		}		
		
		//set
		if (methodBinding!=null && isMutator(methodBinding)){
			addFlag("set", true);
		}
		
		//vis
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\"");
		
		
		//return
		if (methodBinding!=null && methodBinding.getReturnType()!=null)
		{
			xmlContent.append(" return=\"");
			xmlContent.append(fullyQualifiedName(methodBinding.getReturnType().getErasure()));
			xmlContent.append("\" ");
		}
		
		// This closes the method start tag, so the annotations, params, call and field elements
		// and the metrics written later all nest inside this method element.
		xmlContent.append(" signature=\"");
		xmlContent.append(methodSignature);
		xmlContent.append("\">");
		
		// An exception while reading annotation bindings is discarded, so the rest of the method
		// element is still written.
		try {
			if (methodBinding!=null && methodBinding.getAnnotations()!=null && methodBinding.getAnnotations().length > 0) {
				IAnnotationBinding[] annotationBinds = methodBinding.getAnnotations();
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
		
		try {
			// Parameter types pass through getRawType inside fullyQualifiedName, so type arguments
			// are dropped. A type variable T has no package and is written as "T".
			if (methodBinding!=null && methodBinding.getParameterTypes()!=null && methodBinding.getParameterTypes().length>0)
			  {
				  ITypeBinding[] params=methodBinding.getParameterTypes();
				  xmlContent.append("<params>");
				  for (int i=0;i<params.length;i++)
				  {
					  ITypeBinding curr=params[i];
					  xmlContent.append("<param type=\"");
					  xmlContent.append(fullyQualifiedName(curr));
					  xmlContent.append("\"/>");
				  }
				  xmlContent.append("</params>");
			  }
		} catch (Exception e) {
		}	
			
		// Returning true visits the body, which counts into the counters that were just reset.
		return super.visit(node);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void endVisit(MethodDeclaration node) {
		// n1 is the number of distinct operands and n2 the number of distinct operators; N1 and N2
		// are the sums of their counts. For operands {m:1, a:2} and operators {"+":1, "()":2}, all
		// four values are 2, 2, 3 and 3. An operand seen only at its first insertion adds 0 to N1.
		fields.clear();
		this.currentClass="";

		// The counts are read before the maps are cleared just below.
		Integer n1=operands.keySet().size();
		Integer n2=operators.keySet().size();
		Integer N1=0,N2=0;
		for(String key:operands.keySet())
		{
			N1+=operands.get(key);
		}
		for(String key:operators.keySet())
		{
			N2+=operators.get(key);
		}
		// Clearing empties the shared map objects, which for a top-level method are also the
		// objects saved on the stack.
		this.operands.clear();
		this.operators.clear();

		xmlContent.append("<metrics ");
		
		//cc
		xmlContent.append("cc=\"");
		xmlContent.append(this.cyclomatic);
		xmlContent.append("\"");
				
		//cm
		xmlContent.append(" cm=\"");
		xmlContent.append(this.nbcomments);
		xmlContent.append("\"");
		
		//n1
		xmlContent.append(" n1=\"");
		xmlContent.append(n1);
		xmlContent.append("\"");
		
		//n2
		xmlContent.append(" n2=\"");
		xmlContent.append(n2);
		xmlContent.append("\"");
		
		//N1
		xmlContent.append(" N1=\"");
		xmlContent.append(N1);
		xmlContent.append("\"");
		
		//N2
		xmlContent.append(" N2=\"");
		xmlContent.append(N2);
		xmlContent.append("\"");
				
		//vars
		xmlContent.append(" vars=\"");
		xmlContent.append(this.nbvars);
		xmlContent.append("\"");
		
		//loc
		xmlContent.append(" loc=\"");
		xmlContent.append(this.nbstmts);
		xmlContent.append("\"/>");
				
		xmlContent.append("</method>");
		// Each visit(MethodDeclaration) pushes exactly one entry and this pops it, so the outer
		// method resumes counting from where it stopped before the nested one began.
		Object[] enclosing=enclosingMethods.pop();
		this.nbstmts=(Integer) enclosing[0];
		this.cyclomatic=(Integer) enclosing[1];
		this.nbcomments=(Integer) enclosing[2];
		this.nbvars=(Integer) enclosing[3];
		this.operands=(Map<String,Integer>) enclosing[4];
		this.operators=(Map<String,Integer>) enclosing[5];
		this.fields=(HashSet<String>) enclosing[6];
		this.currentClass=(String) enclosing[7];
	} 
	
	/**
	 * Uses the generic declaration rather than a parameterized instance and erases each parameter,
	 * so List<String>.add(E) gives "(java.lang.Object)". A null binding gives "()".
	 */
	public static String getBinaryName(IMethodBinding resolved) {
		if (resolved == null) {
			return "()";
		}
		IMethodBinding declaration= resolved.getMethodDeclaration();
		ITypeBinding[] pType = declaration.getParameterTypes();
		String signature = "(";
		for (int ix=0; ix<pType.length; ix++) {
			if (ix > 0) signature += ",";
			signature += fullyQualifiedName(pType[ix].getErasure());
		}
		signature += ")";
		return xmlEscapeText(signature);
	}
	
	/**
	 * Works like getBinaryName but with simple type names, so the same add method gives
	 * "(Object)".
	 */
	public static String getBinaryName2(IMethodBinding resolved) {
		if (resolved == null) {
			return "()";
		}
		IMethodBinding declaration= resolved.getMethodDeclaration();
		ITypeBinding[] pType = declaration.getParameterTypes();
		String signature = "(";
		for (int ix=0; ix<pType.length; ix++) {
			if (ix > 0) signature += ",";
			signature += fullyQualifiedName2(pType[ix].getErasure());
		}
		signature += ")";
		return xmlEscapeText(signature);
	}
	
	/**
	 * Takes the binary name and turns dots into slashes, so java.util.Map$Entry becomes
	 * "java/util/Map$Entry".
	 */
	public static String getBinaryName(ITypeBinding resolved) {
		String signature = resolved.getBinaryName().replace('.', '/');
		return xmlEscapeText(signature);
	}
	
	/**
	 * Every call counts as a "()" operator, resolved or not. Only resolved calls produce a dm
	 * element, which lands inside whichever method or type element is currently open.
	 */
	public boolean visit(MethodInvocation node) {
		
		updateMap(operators, "()");
		IMethodBinding methodBinding = node.resolveMethodBinding();
		if (methodBinding != null) {
			String signature = getBinaryName(methodBinding);
			String signature2 = getBinaryName2(methodBinding);
			String type = fullyQualifiedName(methodBinding.getDeclaringClass());
			// The p attribute holds the declaring type of the called method, s holds the name with
			// qualified parameter types, and s2 holds the name with simple parameter types.
			xmlContent.append("<dm p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			xmlContent.append(methodBinding.getName()+signature);
			xmlContent.append("\"");
			xmlContent.append(" s2=\"");
			xmlContent.append(methodBinding.getName()+signature2);
			xmlContent.append("\"/>\n");
		}
		
		return super.visit(node);
	}
	
	/**
	 * Constructor calls produce a dm element but, unlike method calls, add no operator.
	 */
	public boolean visit(ClassInstanceCreation node) {
		IMethodBinding methodBinding = node.resolveConstructorBinding();
		if (methodBinding != null) {
			String signature = getBinaryName(methodBinding);
			String type = fullyQualifiedName(methodBinding.getDeclaringClass());
			xmlContent.append("<dm p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			// The s attribute is the class's simple name plus the qualified parameter list, so new
			// StringBuilder(16) gives "StringBuilder(int)".
			xmlContent.append(xmlEscapeText(methodBinding.getDeclaringClass().getName()+signature));
			xmlContent.append("\"/>\n");
		}
		return super.visit(node);
	}
	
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
	 * Matching is by identifier only, so any simple name equal to a field of the current class
	 * produces an element. An element is fm when the name is an assignment target or the operand
	 * of ++ or --, and f otherwise.
	 */
	public final boolean visit(SimpleName node) {
		  if (fields.contains(node.getIdentifier())) {
			  Boolean isAsign=false;
			  // Only the left-hand side counts as a write, so in "y = x" the name x still counts
			  // as a read.
			  if (node.getParent() instanceof Assignment && ((Assignment)node.getParent()).getLeftHandSide()==node) isAsign=true;
			  if (node.getParent() instanceof PostfixExpression) {
			    PostfixExpression pse = (PostfixExpression)node.getParent();
			    if (pse.getOperator().toString()=="++" || pse.getOperator().toString()=="--") isAsign=true;
			  }
			  if (node.getParent() instanceof PrefixExpression) {
				PrefixExpression pre = (PrefixExpression)node.getParent();
			    if (pre.getOperator().toString()=="++" || pre.getOperator().toString()=="--") isAsign=true;
			  }
			  
			  String type = this.currentClass;
			  String name = node.getIdentifier();
			  if (isAsign) xmlContent.append("<fm p=\"");
			  else xmlContent.append("<f p=\"");
			  xmlContent.append(type);
			  xmlContent.append("\"");
			  xmlContent.append(" s=\"");
			  xmlContent.append(name);
			  xmlContent.append("\"/>\n");
		  }
		  
		  // Only names already present as operands are counted here, so calls to undeclared
		  // methods or plain type names add nothing.
		  if (this.operands.containsKey(node.getIdentifier()))
		  {
			  this.updateMap(this.operands, node.getIdentifier());
		  }
		  
		  // Continues into children, like the other name visits.
		  return visitNameNode(node);
	  }

	  /**
	   * @see ASTVisitor#visit(org.eclipse.jdt.core.dom.QualifiedName)
	   */
	  public final boolean visit(QualifiedName node) {
		return visitNameNode(node);
	  }
	  
	  /**
	   * The operator token is the key. JDT may hold "a + b + c" as one node with extended
	   * operands, in which case "+" counts once.
	   */
	  public boolean visit(InfixExpression node) {
			this.updateMap(this.operators, node.getOperator().toString());
			return true;
		}
		
		public boolean visit(PostfixExpression node) {
			this.updateMap(this.operators, node.getOperator().toString());
			return true;
		}
		
		public boolean visit(PrefixExpression node) {
			this.updateMap(this.operators, node.getOperator().toString());
			return true;
		}
		
		/**
		 * The key is the assignment token, so "=" and "+=" are counted separately.
		 */
		public boolean visit(Assignment node) {
			this.updateMap(this.operators, node.getOperator().toString());
			return true;
		}
		
		public boolean visit(NullLiteral node) {
			this.updateMap(this.operands, "null");
			return true;
		}
		
		/**
		 * The key is the unescaped string value, so the string "a" and the char 'a' share one
		 * operand.
		 */
		public boolean visit(StringLiteral node) {
			this.updateMap(this.operands, node.getLiteralValue());
			return true;
		}
		
		/**
		 * The key is the character value itself rather than its source form.
		 */
		public boolean visit(CharacterLiteral node) {
			this.updateMap(this.operands, Character.toString(node.charValue()));
			return true;
		}
		
		public boolean visit(BooleanLiteral node) {
			this.updateMap(this.operands, Boolean.toString(node.booleanValue()));
			return true;
		}
		
		/**
		 * The key is the source token, so 16 and 0x10 are different operands.
		 */
		public boolean visit(NumberLiteral node) {
			this.updateMap(this.operands, node.getToken());
			return true;
		}
	  
	  /**
	   * Always returns true so that traversal continues into the name's children.
	   */
	  private boolean visitNameNode(Name node) {
		return true;
	}
	  
	  /**
	   * Returns whether or not this is an accessor {@link IMethodBinding}.  It must respect the getX
	   * or isX pattern to have this status.
	   *
	   * @return <code>true</code> if it is an accessor
	   */
	  private boolean isAccessor(IMethodBinding method) {
	    // Requires the name to equal "get" or "is" plus a declared field name, ignoring case,
	    // together with no parameters and a non-void return. With a field size, getSize()
	    // returning int qualifies.
	    if (!isAccessMethod("get", method))
	    	if (!isAccessMethod("is", method)) 
	    		return false;
	    
	    // A primitive void return type has the name "void".
	    if (method.getParameterTypes().length == 0 && !method.getReturnType().getName().equals("void"))
	    	return true;
	    
	    return false;
	  }

	  /**
	   * Returns whether or not this is a mutator {@link IMethodBinding}.  It must respect the setX pattern
	   * to have this status.
	   *
	   * @return <code>true</code> if it is a mutator
	   */
	  private boolean isMutator(IMethodBinding method) {
	    if (isAccessMethod("set", method)){
	    	// A setter must take exactly one parameter and return void; setName(String) returning
	    	// this does not qualify.
	    	if (method.getParameterTypes().length == 1 && method.getReturnType().getName().equals("void"))
	    		return true;
	    	else
	    		return false;
	    }
	    else
	    	return false;
	  }
	  
	  /**
	   * Compares the method name, ignoring case, against the prefix plus each field declared
	   * directly by the declaring class, so "getname" matches a field Name. Inherited fields are
	   * not considered.
	   */
	  private boolean isAccessMethod(String prefix, IMethodBinding method) {

	    ITypeBinding type = method.getDeclaringClass();
	    // A class with no declared fields makes this return false for any prefix.
	    for (IVariableBinding field: type.getDeclaredFields()){		    	
	    	String compareName = prefix + field.getName();
	    	if (method.getName().equalsIgnoreCase (compareName)) return true;
	    }
	    
	    return false;
	}
	  
	  /**
	   * True when param equals the name of one of the type's own type parameters, such as "T" for
	   * Box<T>.
	   */
	  private boolean isGenericParam(String param, ITypeBinding type) {
		  	for (ITypeBinding generic: type.getTypeParameters()) {
	    		if (generic.getName().equals(param))
	    			return true;
	    	}
	    	return false;
		}

	/**
	 * Handles the expression.field form, such as this.count or other.count. Unlike
	 * visit(SimpleName), the p attribute comes from the field binding's declaring class, so fields
	 * of other classes keep their own owner.
	 */
	@Override
	public boolean visit(FieldAccess node) {
		// Without a binding no element is written, but the children are still visited.
		IVariableBinding variableBinding = node.resolveFieldBinding();	
		Boolean isAsign=false;
		if (node.getParent() instanceof Assignment && ((Assignment)node.getParent()).getLeftHandSide()==node) isAsign=true;
		if (node.getParent() instanceof PostfixExpression)
		{
			PostfixExpression pse=(PostfixExpression)node.getParent();
			if (pse.getOperator().toString()=="++" || pse.getOperator().toString()=="--") isAsign=true;
		}
		if (node.getParent() instanceof PrefixExpression)
		{
			PrefixExpression pre=(PrefixExpression)node.getParent();
			if (pre.getOperator().toString()=="++" || pre.getOperator().toString()=="--") isAsign=true;
		}
		
		
	
		if (variableBinding != null) {
			String type = fullyQualifiedName(variableBinding.getDeclaringClass());
			String name = variableBinding.getName();
			if (isAsign) xmlContent.append("<fm p=\"");
			else xmlContent.append("<f p=\"");
			xmlContent.append(type);
			xmlContent.append("\"");
			xmlContent.append(" s=\"");
			xmlContent.append(name);
			xmlContent.append("\"/>\n");
		}
		return super.visit(node);
	}
	
	/**
	 * Writes each enum constant as a field element with a fixed type of "int". Its s is the start
	 * line minus one, and it carries the visibility, javadoc line count and annotations.
	 */
	public boolean visit(EnumConstantDeclaration node) {
		 String name=node.getName().toString();
		 // The type is fixed text and is not taken from the binding.
		 String fieldtype="int";
		 IVariableBinding variableBinding = node.resolveVariable();
		
		 // The start position excludes any javadoc, and the line is reduced by one.
		 int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition())-1;
		 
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
				
		// This local count shadows the nbcomments field, so the method's comment counter is not
		// changed.
		int nbcomments = 0;
		if (node.getJavadoc()!=null)
		{
			int cstartLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition())-1;
			int cendLineNumber=compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()+node.getJavadoc().getLength())-1;
			nbcomments=cendLineNumber-cstartLineNumber;
		}
		
		xmlContent.append(" c=\"");
		xmlContent.append(nbcomments);
		xmlContent.append("\" ");
		
		xmlContent.append(">\n");
		
		try {
			if (variableBinding!=null && variableBinding.getAnnotations().length>0)
			  {
				  IAnnotationBinding[] annotationBinds= variableBinding.getAnnotations();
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
		
		return true;
	}

	/**
	 * Closes the method element for an annotation member, which gets no metrics element.
	 */
	public void endVisit(AnnotationTypeMemberDeclaration node) {
		
		xmlContent.append("</method>\n");
	}
	
	/**
	 * Writes a method element for an annotation type member with name, lines, flags, visibility,
	 * return type, signature and annotations, but it does not reset or save the per-method
	 * counters.
	 */
	@Override
	public boolean visit(AnnotationTypeMemberDeclaration node) { 
		
		if (node.getJavadoc()!=null)
		{
			int startLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()) - 1;
			int endLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition() + node.getJavadoc().getLength()) - 1;
			nbcomments = endLineNumber - startLineNumber;
		}
		
		IMethodBinding methodBinding = node.resolveBinding();
		
		//msignature
		String methodSignature="";
		if (methodBinding!=null)
		{
			methodSignature=getBinaryName(methodBinding);
		}
		
		//g
		String genericParams="";
		// Falls back to an empty array when there is no binding, so no generic list is built.
		ITypeBinding[] typeParams=methodBinding!=null ? methodBinding.getTypeParameters() : new ITypeBinding[0];
		if (typeParams.length>0){
			genericParams="<";
			int i=1;
			for (ITypeBinding iTypeBinding : typeParams) {
				genericParams+=iTypeBinding.getName();
				if (i<typeParams.length){
					genericParams+=",";
				}
				i++;
			}
			genericParams+=">";			
		}
		
		//s, e
		int startLineNumber = compilationUnit.getLineNumber(node.getStartPosition()) - 1;
		int nodeLength = node.getLength();
		int endLineNumber = compilationUnit.getLineNumber(
				node.getStartPosition() + nodeLength) - 1;
		
		xmlContent.append("<method name=\"");
		xmlContent.append(node.getName().getIdentifier() + getBinaryName(methodBinding));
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
		
		if (methodBinding!=null && methodBinding.isGenericMethod()){
			xmlContent.append(" g=\"");
			xmlContent.append(xmlEscapeText(genericParams));
			xmlContent.append("\" ");
		}
		
		//vis
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\"");
		
		if (methodBinding!=null && methodBinding.getReturnType()!=null)
		{
			xmlContent.append(" return=\"");
			// The return type is qualified without erasure, though getRawType still drops any type
			// arguments.
			xmlContent.append(fullyQualifiedName(methodBinding.getReturnType()));
			xmlContent.append("\" ");
		}
		
		xmlContent.append(" signature=\"");
		xmlContent.append(methodSignature);
		xmlContent.append("\">");
	
		try {
			if (methodBinding!=null && methodBinding.getAnnotations().length>0)
			  {
				  
				  IAnnotationBinding[] annotationBinds= methodBinding.getAnnotations();
				  xmlContent.append("<annotations>");
				  for (IAnnotationBinding iAnnotationBinding : annotationBinds) 
				  {
					  xmlContent.append("<annotation name=\"");	
					  xmlContent.append(fullyQualifiedName(iAnnotationBinding.getAnnotationType()));
					  xmlContent.append("\"/>");  
				  }
				  xmlContent.append("</annotations>");
			  }
		} catch (Exception e) {
		}	
		
		
		try {
			ITypeBinding[] params=methodBinding.getParameterTypes();
			if (methodBinding!=null && params.length>0)
			  {
				  
				  xmlContent.append("<params>");
				  
				  for (int i=0;i<params.length;i++)
				  {
					  ITypeBinding curr=params[i];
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
	 * Writes one field element per fragment, so "private int a, b;" yields two elements that share
	 * the start line, visibility, flags, javadoc count and annotations.
	 */
	@Override
	public boolean visit(FieldDeclaration fd) {
		 for (Object object : fd.fragments()) {
			 if (object instanceof VariableDeclarationFragment){
				  VariableDeclarationFragment vf = (VariableDeclarationFragment) object;
				  // Holds the fragment's own name, not the name of the declaration as a whole.
				  String name=vf.getName().toString();
				  String fieldtype="";
				  IVariableBinding variableBinding = vf.resolveBinding();
				  // The type is erased and qualified, and stays empty when the binding or its type
				  // does not resolve.
				  if (variableBinding!=null && variableBinding.getType()!=null) fieldtype=fullyQualifiedName(variableBinding.getType().getErasure());
				  // Uses the extended start of the whole declaration, so leading comments are
				  // included and the line is not reduced by one.
				  int startLineNumber = compilationUnit.getLineNumber(
							compilationUnit.getExtendedStartPosition(fd));
					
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
				
				// The fin and sta attributes come from explicit modifiers only.
				boolean isFinal = (fd.getModifiers() & Modifier.FINAL) !=0;
				boolean isStatic = (fd.getModifiers() & Modifier.STATIC) != 0;
				addFlag("fin", isFinal);
				addFlag("sta", isStatic);
				
				int nbcomments = 0;
				if (fd.getJavadoc()!=null)
				{
					int cstartLineNumber = compilationUnit.getLineNumber(fd.getJavadoc().getStartPosition())-1;
					int cendLineNumber=compilationUnit.getLineNumber(fd.getJavadoc().getStartPosition()+fd.getJavadoc().getLength())-1;
					nbcomments=cendLineNumber-cstartLineNumber;
				}
				
				xmlContent.append(" c=\"");
				xmlContent.append(nbcomments);
				xmlContent.append("\" ");
				
				xmlContent.append(">\n");
						
				try {
					if (variableBinding!=null){
						IAnnotationBinding[] annotationBinds= variableBinding.getAnnotations();
						if (annotationBinds.length>0)
						  {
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
			}
		}
		// Continuing into the fragments lets visit(VariableDeclarationFragment) count them as
		// well.
		return super.visit(fd);
	}
	

	/**
	 * Appends one boolean attribute to the open start tag. The value is unboxed, so it must not be
	 * null.
	 */
	public void addFlag(String name, Boolean value)
	{
		if (value){
			xmlContent.append((" "+name+" =\"true\""));
		}
		else{
			xmlContent.append((" "+name+" =\"false\""));
		}
	}
	
	/**
	 * Recorded once per compilation unit and used only when a type binding does not resolve.
	 */
	@Override
	public boolean visit(PackageDeclaration node) {
		currentPackage = node.getName().getFullyQualifiedName();
		return super.visit(node);
	}
	
	/**
	 * Checks public, then protected, then private, so the first explicit modifier found wins. A
	 * member with none of them, including an interface member that is implicitly public, gives
	 * "package".
	 */
	private String getVisibility(int methodModifiers) {
		if ((methodModifiers & Modifier.PUBLIC) != 0) // public
			return "public";
		if ((methodModifiers & Modifier.PROTECTED) != 0) // protected
			return "protected";
		if ((methodModifiers & Modifier.PRIVATE) != 0) // private
			return "private";
		return "package";
	}
	
	/**
	 * Opens a type element of kind enum. Without a binding, only the name, start line and
	 * visibility are written before the tag is closed. endVisit(EnumDeclaration) writes the
	 * closing tag.
	 */
	@Override
	public boolean visit(EnumDeclaration node) {
		
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null)
		{
			qualifiedName = fullyQualifiedName(typeBind);
		}

		int startLineNumber = compilationUnit.getLineNumber(
				compilationUnit.getExtendedStartPosition(node));
		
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
		
		if (typeBind != null){
			
			// These flags read explicit modifiers only, so a nested enum that is implicitly static
			// is written with sta false.
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;
					
			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			
			addFlag("dep",typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());
			
			int nbcomments = 0;
			if (node.getJavadoc()!=null)
			{
				int cstartLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition())-1;
				int cendLineNumber=compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()+node.getJavadoc().getLength())-1;
				nbcomments=cendLineNumber-cstartLineNumber;
			}
			
			xmlContent.append(" c=\"");
			xmlContent.append(nbcomments);
			xmlContent.append("\">\n");
				
			if (typeBind != null){	
				try {
					IAnnotationBinding[] annotationBinds= typeBind.getAnnotations();
					if (annotationBinds.length>0)
					  {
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
			
	
		}//end getBinding
		else{
			// The start tag is still closed without a binding, so the closing tag from endVisit
			// balances it.
			xmlContent.append(">\n");
		}
		
		return super.visit(node);
	}
	
	
	/**
	 * Opens a type element with kind, flags, javadoc lines, generic parameters, the explicit
	 * superclass, interfaces and annotations. endVisit(TypeDeclaration) writes the closing tag.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		
		String genericParams="";
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null)
		{
			qualifiedName = fullyQualifiedName(typeBind);
		}

		int startLineNumber = compilationUnit.getLineNumber(
				compilationUnit.getExtendedStartPosition(node));
		
		xmlContent.append("<type name=\"");
		xmlContent.append(qualifiedName);
		xmlContent.append("\"");
		
		xmlContent.append(" s=\"");
		xmlContent.append(startLineNumber);
		xmlContent.append("\" ");
		
		xmlContent.append(" vis=\"");
		xmlContent.append(getVisibility(node.getModifiers()));
		xmlContent.append("\" ");
		
		// kind ---> interface/class/enum/annotation
		String kind = "class";
		
		if (typeBind != null){
			
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;
			
			// The interface check reads the node itself and is made before the binding-based
			// checks.
			if(node.isInterface()) {
				kind = "interface";
			}
			else if(typeBind.isEnum()) {
				kind = "enum";
			}
			else if(typeBind.isAnnotation()) {
				kind = "annotation";
			}
			
			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			
			addFlag("dep",typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());
			
			int nbcomments = 0;
			if (node.getJavadoc()!=null)
			{
				int cstartLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition())-1;
				int cendLineNumber=compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()+node.getJavadoc().getLength())-1;
				nbcomments=cendLineNumber-cstartLineNumber;
			}
			
			xmlContent.append(" c=\"");
			xmlContent.append(nbcomments);
			xmlContent.append("\" ");
			
			//g
			ITypeBinding[] typeParams=typeBind.getTypeParameters();
			// Builds a list such as "<T,U>" for Box<T,U>, which is escaped when written to the g
			// attribute.
			if (typeParams.length>0){
				genericParams="<";
				int i=1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams+=iTypeBinding.getName();
					if (i<typeParams.length){
						genericParams+=",";
					}
					i++;
				}
				genericParams+=">";			
			}
			
			if (typeBind.isGenericType())
			{
				xmlContent.append(" g=\"");
				xmlContent.append(xmlEscapeText(genericParams));
				xmlContent.append("\" ");
			}
			
			xmlContent.append(">\n");
			
			//extends
			if (node.getSuperclassType() != null){
				// Only an explicit extends clause is written, and getRawType drops type arguments,
				// so "extends ArrayList<String>" gives java.util.ArrayList.
				ITypeBinding binding = node.getSuperclassType().resolveBinding();
				if (binding != null) {
					xmlContent.append("<extends>\n");
					String baseClass = fullyQualifiedName(binding);
					
					xmlContent.append("<extend  name=\"");
					xmlContent.append(baseClass);
					xmlContent.append("\">");
					xmlContent.append("</extend></extends>\n");
				}
			}//end extends
			
			try {
				// Interfaces come from the binding and are written with qualified, raw names.
				ITypeBinding[] interfaceBinds= typeBind.getInterfaces();
				if (interfaceBinds.length>0)
				  {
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
			
			try {
				IAnnotationBinding[] annotationBinds= typeBind.getAnnotations();
				if (annotationBinds.length>0)
				  {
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
					
		}//end getBinding
		else{
			xmlContent.append(">\n");
		}
		
		return super.visit(node);
	}
	

	/**
	 * Opens a type element of kind annotation. It follows the same steps as visit(TypeDeclaration)
	 * but writes no extends or interfaces.
	 */
	@Override
	public boolean visit(AnnotationTypeDeclaration node) {
		

		String genericParams="";
		String qualifiedName = currentPackage + node.getName();
		ITypeBinding typeBind = node.resolveBinding();
		if (typeBind != null)
		{
			qualifiedName = fullyQualifiedName(typeBind);
		}

		int startLineNumber = compilationUnit.getLineNumber(
				compilationUnit.getExtendedStartPosition(node));
		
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
		
		// Without a binding, only name, start line and visibility are written, followed by a bare
		// closing bracket.
		if (typeBind != null){
			
			boolean isFinal = (node.getModifiers() & Modifier.FINAL) != 0;
			boolean isStatic = (node.getModifiers() & Modifier.STATIC) != 0;
			boolean isAbstract = (node.getModifiers() & Modifier.ABSTRACT) != 0;
					
			xmlContent.append(" kind=\"");
			xmlContent.append(kind);
			xmlContent.append("\" ");
			
			addFlag("dep",typeBind.isDeprecated());
			addFlag("fin", isFinal);
			addFlag("sta", isStatic);
			addFlag("abs", isAbstract);
			addFlag("n", typeBind.isNested());
			
			int nbcomments = 0;
			if (node.getJavadoc()!=null)
			{
				int cstartLineNumber = compilationUnit.getLineNumber(node.getJavadoc().getStartPosition())-1;
				int cendLineNumber=compilationUnit.getLineNumber(node.getJavadoc().getStartPosition()+node.getJavadoc().getLength())-1;
				nbcomments=cendLineNumber-cstartLineNumber;
			}
			
			xmlContent.append(" c=\"");
			xmlContent.append(nbcomments);
			xmlContent.append("\" ");
			
			//g
			ITypeBinding[] typeParams=typeBind.getTypeParameters();

			if (typeParams.length>0){
				genericParams="<";
				int i=1;
				for (ITypeBinding iTypeBinding : typeParams) {
					genericParams+=iTypeBinding.getName();
					if (i<typeParams.length){
						genericParams+=",";
					}
					i++;
				}
				genericParams+=">";			
			}
			
			if (typeBind.isGenericType())
			{
				xmlContent.append(" g=\"");
				xmlContent.append(xmlEscapeText(genericParams));
				xmlContent.append("\" ");
			}
			
			xmlContent.append(">\n");
				
			try {
				IAnnotationBinding[] annotationBinds= typeBind.getAnnotations();
				if (annotationBinds.length>0)
				  {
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
					
		}//end getBinding
		else{
			xmlContent.append(">\n");
		}
		
		return super.visit(node);
	}
	
	/**
	 * Each type visit writes its start tag whether or not the binding resolves, so these closing
	 * tags always have a match.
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
	 * Returns the buffer text so far, beginning with the root start tag; it is meant to be read
	 * after traversal.
	 */
	public String getXMLContent(){
		return xmlContent.toString();
	}

}
