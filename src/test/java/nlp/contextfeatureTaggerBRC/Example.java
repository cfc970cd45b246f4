package nlp.contextfeatureTaggerBRC;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.Plugin;

import java.io.File;
import java.net.URL;

/**
 * A short GATE Embedded example, not part of the plug-in: it registers the plug-in from its
 * creole.xml, runs the processing resource on each document named in the arguments, and prints
 * each CoreConcept of the set named by the system property annotationSetName with its features.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Gate.init();
        Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(
                new URL(ContextFeatureTaggerBRC.class.getResource("/creole.xml"), ".")));
        LanguageAnalyser tagger = (LanguageAnalyser) Factory.createResource(
                "nlp.contextfeatureTaggerBRC.ContextFeatureTaggerBRC");
        String annotationSetName = System.getProperty("annotationSetName");
        for (String path : args) {
            Document doc = Factory.newDocument(new File(path).toURI().toURL());
            tagger.setParameterValue("document", doc);
            tagger.setParameterValue("annotationSetName", annotationSetName);
            tagger.execute();
            for (Annotation con : Utils.inDocumentOrder(
                    doc.getAnnotations(annotationSetName).get("CoreConcept"))) {
                System.out.println(path + "\t" + Utils.stringFor(doc, con) + "\t" + con.getFeatures());
            }
            Factory.deleteResource(doc);
        }
    }
}
