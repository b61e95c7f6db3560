/*
 * Headless Eclipse application that makes every workspace project a Java project, parses each of
 * its compilation units with binding resolution, and writes one XML file per source file plus an
 * index.xml that maps output names to source paths. start reads the output directory, then for
 * each project replaces its natures and build spec, collects units with getCompilationUnits,
 * parses them with parse, and lets a MethodVisitor fill each file's XML. The static jars list
 * supplies the parser's classpath. populateProjectFiles separately mirrors a disk directory tree
 * as workspace folders.
 */
package mibelix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class Application implements IApplication {
	/**
	 * Set by populateProjectFiles to the first folder it successfully creates; stays null if none
	 * is created.
	 */
	IFolder rootFolder = null;
	static String projectPath="";
	static String pid="";
	static String outputWorkspaceDir="";
	/**
	 * Classpath entries for the parser environment in parse; when empty, only the running VM's
	 * boot classpath is available.
	 */
	static List<String> jars=new ArrayList<String>();
	static List<String> sourceProjects=new ArrayList<String>();
	static HashMap<String,String>  filesMap = new HashMap<String,String>();
	@Override
	public Object start(IApplicationContext context) throws Exception {		
		// Eclipse passes program arguments under "application.args"; the value after each
		// "-output" is taken, so the last one wins.
		Map  contextArgs = context.getArguments();
		String[] arguments = (String[])contextArgs.get("application.args");
		int len=arguments.length;
		for(int i=0;i<len;i++) {
			String key=arguments[i];
			if(key.equals("-output")) {
				outputWorkspaceDir=arguments[i+1];
			}
		}		
		// Creating "solution" before listing projects means it is also opened and processed in the
		// loop.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot(); 
		IProject sProject = root.getProject("solution");
		if(!sProject.exists()) {
			sProject.create( null);
		}	
		for ( IProject project : root.getProjects() ){		      	    
			// Every project writes into the same directory.
			String outputProjectDir=outputWorkspaceDir;
			project.open(null);			
			 // setNatureIds and setBuildSpec replace, not extend, so the project ends with only
			 // the Java nature and the single custom builder command.
			 IProjectDescription description = project.getDescription(); 
		         description.setNatureIds(new String[] {  JavaCore.NATURE_ID });		          
		         ICommand command = createCommand(description, "testcommand", "Build0"); 	
		         // run the builder on full builds only
		         command.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, false);
		         command.setBuilding(IncrementalProjectBuilder.FULL_BUILD, true);
		         command.setBuilding(IncrementalProjectBuilder.INCREMENTAL_BUILD, false);
		         command.setBuilding(IncrementalProjectBuilder.CLEAN_BUILD, false);
		         description.setBuildSpec(new ICommand[] {command});		        
		         project.setDescription(description,null); 			   
		 	IJavaProject javaProject=changeClasspath(project);	
		 	// Numbers output files file0.xml, file1.xml, … in unit order; it advances only when a
		 	// file is written, so names have no gaps, and it restarts at zero for each project.
		 	int fileIndex=0;
	 		StringBuilder indexContent=new StringBuilder("<index>");
			List<ICompilationUnit> units=getCompilationUnits(javaProject);
			for(ICompilationUnit unit:units) {
					CompilationUnit compilationUnit = parse(unit);
					// parse always requests bindings recovery; this checks the resulting AST
					// carries that flag before visiting.
					if(compilationUnit.getAST().hasBindingsRecovery()) {
						MethodVisitor visitor=new MethodVisitor();
					    visitor.compilationUnit = compilationUnit;
						compilationUnit.accept(visitor);
						// Units with no workspace resource are visited but get no output file or
						// index entry.
						if(unit.getResource()!=null) {
							String fullPath=unit.getResource().getLocation().toString();
							String name="file"+fileIndex+".xml";
							indexContent.append("<file name=\""+name+"\" path=\""+fullPath+"\"/>");							
							String outputfile=outputProjectDir+"/"+name;
							BufferedWriter writer = new BufferedWriter( new FileWriter( outputfile )); 	 
							// The closing tag is appended after the visit, so the file is the
							// visitor's content followed by </root>.
							visitor.xmlContent.append("</root>");								
							writer.write(visitor.xmlContent.toString());	
							writer.close();
							fileIndex++;
						}
					}					
		        }
			indexContent.append("</index>");
			// One index.xml per project, always written to the same path.
			String outputfile=outputProjectDir+"/"+"index.xml";
			BufferedWriter writer = new BufferedWriter( new FileWriter( outputfile )); 				
			writer.write(indexContent.toString());	
			writer.close();
		}
		return IApplication.EXIT_OK;
	}
	private IJavaProject changeClasspath( IProject project ) throws JavaModelException{  		   
	     IJavaProject javaProject= JavaCore.create(project); 	  		 
	     return javaProject;
	 }
	/**
	 * Uses the JLS8 AST API with source and compliance level 13; the true flag adds the running
	 * VM's boot classpath to jars, and statement and binding recovery let a tree with bindings be
	 * built even from code that does not fully compile.
	 */
	private static CompilationUnit parse(ICompilationUnit unit) {
	    ASTParser parser = ASTParser.newParser(AST.JLS8); 
	    parser.setKind(ASTParser.K_COMPILATION_UNIT);
	    parser.setBindingsRecovery(true);
	    String[] classpath=Application.jars.toArray(new String[Application.jars.size()]);		   	    
	    parser.setEnvironment(classpath, null, null, true); 		
	    parser.setResolveBindings(true);
	    parser.setSource(unit);
	    parser.setStatementsRecovery(true);
	 	Map<String, String> options = JavaCore.getOptions();
	 	options.put(JavaCore.COMPILER_SOURCE,JavaCore.VERSION_13);
	 	options.put(JavaCore.COMPILER_COMPLIANCE,JavaCore.VERSION_13);
	 	parser.setCompilerOptions(options);
	 		    
	    return (CompilationUnit) parser.createAST(null);
	}
	 /**
	  * The builder arguments are edited and then set back with setArguments so the command carries
	  * "BuildID".
	  */
	 private ICommand createCommand(IProjectDescription description,String builderName,String buildID){
		    ICommand command = description.newCommand();
		    Map<String, String> args = command.getArguments();
		    args.put("BuildID", buildID);
		    command.setBuilderName(builderName);
		    command.setArguments(args);		    
		    return command;
		}
	/**
	 * Replaces the build spec with exactly three builders in order: Java, PDE manifest, PDE
	 * schema.
	 */
	private void setBuilders(IProjectDescription projDesc) {
	    List<ICommand> commands = new ArrayList<ICommand>();

	    ICommand buildSpec = projDesc.newCommand();
	    buildSpec.setBuilderName("org.eclipse.jdt.core.javabuilder");
	    commands.add(buildSpec);

	    buildSpec = projDesc.newCommand();
	    buildSpec.setBuilderName("org.eclipse.pde.ManifestBuilder");
	    commands.add(buildSpec);

	    buildSpec = projDesc.newCommand();
	    buildSpec.setBuilderName("org.eclipse.pde.SchemaBuilder");
	    commands.add(buildSpec);

	    projDesc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
	}
	
	/**
	 * Walks all package fragment roots, including library ones, and keeps only compilation-unit
	 * children, so class files are skipped.
	 */
	public List<ICompilationUnit> getCompilationUnits(IJavaProject javaProject){
		List<ICompilationUnit> units=new LinkedList<ICompilationUnit>();
		try {
			IPackageFragmentRoot[] packageFragmentRoots = javaProject.getAllPackageFragmentRoots();

			for (int i = 0; i < packageFragmentRoots.length; i++) {
				IPackageFragmentRoot packageFragmentRoot = packageFragmentRoots[i];
				// A root is opened before its children are read.
				packageFragmentRoot.open(null);
				IJavaElement[] fragments = packageFragmentRoot.getChildren();
				for (int j = 0; j < fragments.length; j++) {
					IPackageFragment fragment = (IPackageFragment) fragments[j];
					IJavaElement[] javaElements = fragment.getChildren();
					for (int k = 0; k < javaElements.length; k++) {
						IJavaElement javaElement = javaElements[k];
						if (javaElement.getElementType() == IJavaElement.COMPILATION_UNIT) {
							units.add((ICompilationUnit)javaElement);
						}
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return units;
	}
	/**
	 * Recursively walks projectPath on disk and creates a matching workspace folder for each
	 * directory, named by its path relative to pathToAnalyze.
	 */
	void populateProjectFiles(IProject project, String projectPath,String pathToAnalyze) {
		
		File f= new File(projectPath);
		File [] files=f.listFiles();
		if(files!=null) {
			for(int i=0;i<files.length;i++) {
				Boolean isroot=false;
				if(files[i].isDirectory()) {
					// With pathToAnalyze "/a" and directory "/a/src", this yields "src/"; the base
					// directory itself yields "", which is treated as the project root and gets no
					// folder.
					String dir=new File(pathToAnalyze).toURI().relativize(new File(files[i].getAbsolutePath()).toURI()).getPath();
					if(dir.equals("")) {
						isroot=true;
					}
					try {
						if(!isroot) {
							IFolder folder=project.getFolder(dir);
							if(!folder.exists()) {
								try {
									folder.create(true, true, null);
									if(rootFolder==null) {
										this.rootFolder=folder;
									}
								} catch (CoreException e) {
									e.printStackTrace();
								}
							}
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}					
					// Recursion follows folder creation, so parent folders exist before their
					// children are created.
					populateProjectFiles(project,files[i].getAbsolutePath(),pathToAnalyze);
					
				}
				else if(files[i].isDirectory()==false){
					IFolder folder=null;
					// For Java sources only the containing folder is ensured; the file's contents
					// are not copied into the workspace.
					if(files[i].getName().contains(".java")) {
						String dir=new File(pathToAnalyze).toURI().relativize(new File(files[i].getParentFile().getAbsolutePath()).toURI()).getPath();
						if(dir.equals("")) {
							isroot=true;
						}
						try {
							if(!isroot) {
								 folder=project.getFolder(dir);
								if(!folder.exists()) {
									try {
										folder.create(true, true, null);							
									} catch (CoreException e) {
										e.printStackTrace();
									}
								}
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}						
					}
							
						
				}
			}
		}
		
	}
	@Override
	public void stop() {
		
	}

}
