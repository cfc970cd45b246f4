/*
 * Exercises the context tagger end to end through GATE. Each test builds an XML body whose
 * Sentence, CoreConcept, Lookup, Token and ForSomeTime tags become annotations in the Original
 * markups set when the document is parsed. It runs the shared tagger on that document and checks
 * the Directionality, Temporality or Experiencer features left on the CoreConcept annotations. The
 * string helpers compose the markup, document wraps it in a root element, and tagIn sets both
 * runtime parameters, executes and collects the concept features in document order. registerPlugin
 * must run first, because every test uses the tagger it creates.
 */
package nlp.contextfeatureTaggerBRC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.Plugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContextFeatureTaggerBRCTest {

    private static final String CLASS = "nlp.contextfeatureTaggerBRC.ContextFeatureTaggerBRC";
    private static final String MARKUPS = "Original markups";

    /**
     * Created once for the whole class, so tagIn sets both runtime parameters before every execute
     * and no value is left over from an earlier test.
     */
    private static LanguageAnalyser tagger;

    @BeforeClass
    public static void registerPlugin() throws Exception {
        Gate.init();
        // Resolving "." against the creole.xml URL gives the directory that contains it, which is
        // the form Plugin.Directory registers.
        Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(
                new URL(ContextFeatureTaggerBRC.class.getResource("/creole.xml"), ".")));
        tagger = (LanguageAnalyser) Factory.createResource(CLASS);
    }

    private static String sentence(String body) {
        return "<Sentence>" + body + "</Sentence>";
    }

    private static String concept(String text) {
        return "<CoreConcept>" + text + "</CoreConcept>";
    }

    private static String lookup(String majorType, String minorType, String text) {
        return "<Lookup majorType=\"" + majorType + "\" minorType=\"" + minorType + "\">" + text + "</Lookup>";
    }

    private static String trigger(String minorType, String text) {
        return lookup("Trigger", minorType, text);
    }

    private static String tokens(String... words) {
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            // Each token gets a trailing space and a string feature equal to its text, so
            // tokens("a", "b") yields two Token annotations separated by a space.
            sb.append("<Token string=\"").append(word).append("\">").append(word).append("</Token> ");
        }
        return sb.toString();
    }

    private static Document document(String body) throws Exception {
        // The doc root gives the parsed XML a single top element, so several sentences can be
        // concatenated in one body.
        return (Document) Factory.createResource("gate.corpora.DocumentImpl", Utils.featureMap(
                Document.DOCUMENT_STRING_CONTENT_PARAMETER_NAME, "<doc>" + body + "</doc>",
                Document.DOCUMENT_MIME_TYPE_PARAMETER_NAME, "text/xml"));
    }

    /** Runs the tagger with annotationSetName set and returns the features of that set's concepts. */
    private static List<FeatureMap> tagIn(Document doc, String annotationSetName) throws Exception {
        tagger.setParameterValue("document", doc);
        tagger.setParameterValue("annotationSetName", annotationSetName);
        tagger.execute();
        List<FeatureMap> features = new ArrayList<FeatureMap>();
        // Concepts are sorted by offset, so index i in the returned list is the i-th CoreConcept
        // in the text.
        for (Annotation con : Utils.inDocumentOrder(doc.getAnnotations(annotationSetName).get("CoreConcept"))) {
            features.add(con.getFeatures());
        }
        // The document is deleted once its feature maps have been collected, so each call works on
        // a new document.
        Factory.deleteResource(doc);
        return features;
    }

    private static List<FeatureMap> tag(String body) throws Exception {
        return tagIn(document(body), MARKUPS);
    }

    private static Object feature(String body, String name) throws Exception {
        // Reads only the first concept in document order and fails with an index error if the body
        // holds no CoreConcept.
        return tag(body).get(0).get(name);
    }

    @Test
    public void loadOffersBothRuntimeParameters() throws Exception {
        String params = Gate.getCreoleRegister().get(CLASS).getParameterList().getRuntimeParameters().toString();
        // The parameter list is passed as the assertion message, so a failure shows which names
        // were present.
        assertTrue(params, params.contains("document") && params.contains("annotationSetName"));
    }

    @Test
    public void negationBeforeAndAfterTheConcept() throws Exception {
        // The first concept has its trigger before it and the second has its trigger after it, so
        // both directions of the negation scope are checked.
        List<FeatureMap> f = tag(sentence(trigger("Negation_pre", "no") + " " + concept("fever"))
                + sentence(concept("cough") + " " + trigger("Negation_post", "ruled out")));
        assertEquals("Negated", f.get(0).get("Directionality"));
        assertEquals("Negated", f.get(1).get("Directionality"));
    }

    @Test
    public void historicalFromHistoryForSomeTimeAndOneWordScope() throws Exception {
        // Four separate routes to Historical: a History trigger before the concept, a ForSomeTime
        // span before it, a ForSomeTime span after it, and a one-word-scope trigger followed by a
        // single token.
        List<FeatureMap> f = tag(sentence(trigger("History", "history of") + " " + concept("asthma"))
                + sentence("<ForSomeTime>for years</ForSomeTime> " + concept("cough"))
                + sentence(concept("rash") + " <ForSomeTime>for a week</ForSomeTime>")
                + sentence(trigger("History_OneWordScope", "old") + " " + tokens("left") + concept("stroke")));
        for (FeatureMap features : f) {
            assertEquals(features.toString(), "Historical", features.get("Temporality"));
        }
    }

    @Test
    public void hypotheticalWinsOverHistorical() throws Exception {
        // Both a History and a Hypothetical trigger precede the same concept, and the expected Not
        // particular shows which of them decides Temporality.
        assertEquals("Not particular", feature(sentence(trigger("History", "history of") + " "
                + trigger("Hypothetical", "if") + " " + concept("pain")), "Temporality"));
    }

    @Test
    public void experiencerOther() throws Exception {
        assertEquals("Other", feature(sentence(trigger("Experiencer", "mother") + " has " + concept("diabetes")),
                "Experiencer"));
    }

    @Test
    public void annotationSetNamedOrDefault() throws Exception {
        String body = sentence(trigger("Negation_pre", "no") + " " + concept("fever"));
        // Checks the named set first, then repeats the case with the same annotations moved into
        // the default set.
        assertEquals("Negated", feature(body, "Directionality"));
        Document doc = document(body);
        doc.getAnnotations().addAll(doc.getAnnotations(MARKUPS));
        doc.removeAnnotationSet(MARKUPS);
        // A null annotationSetName must still find the triggers and concepts, which now sit only
        // in the default set.
        assertEquals("Negated", tagIn(doc, null).get(0).get("Directionality"));
    }

    @Test
    public void terminatorOfTheScopeListBlocksAllButNegationPost() throws Exception {
        List<FeatureMap> f = tag(sentence(trigger("Negation_pre", "no") + " "
                + lookup("Terminator", "But", "but") + " " + concept("rash"))
                + sentence(concept("cough") + " " + lookup("Terminator", "But", "but") + " "
                + trigger("Negation_post", "ruled out"))
                + sentence(trigger("Negation_pre", "no") + " " + lookup("Terminator", "Patient", "patient")
                + " " + concept("fever"))
                + sentence(trigger("Hypothetical", "if") + " " + lookup("Terminator", "Patient", "patient")
                + " " + concept("pain")));
        // A But terminator between Negation_pre and the concept stops negation, while the same
        // terminator before a Negation_post trigger leaves it in effect.
        assertEquals(null, f.get(0).get("Directionality"));
        assertEquals("Negated", f.get(1).get("Directionality"));
        // A Patient terminator does not stop Negation_pre, but it does stop the Hypothetical
        // trigger in the fourth sentence.
        assertEquals("Negated", f.get(2).get("Directionality"));
        assertEquals(null, f.get(3).get("Temporality"));
    }

    @Test
    public void tokenWhoBlocksHistory() throws Exception {
        // A Token whose string is who, placed between the History trigger and the concept,
        // prevents Historical.
        assertEquals(null, feature(sentence(trigger("History", "history of") + " " + tokens("who")
                + concept("asthma")), "Temporality"));
    }

    @Test
    public void pseudoTriggerBetweenOrCoveringBlocks() throws Exception {
        List<FeatureMap> f = tag(sentence(trigger("Negation_pre", "no") + " "
                + lookup("Pseudo", "Negation", "increase") + " " + concept("fever"))
                + sentence(lookup("Pseudo", "Negation", "cannot " + trigger("Negation_pre", "rule out")) + " "
                + concept("pneumonia"))
                + sentence(concept("rash") + " " + lookup("Pseudo", "Negation", "not") + " "
                + trigger("Negation_post", "ruled out"))
                + sentence(concept("stroke") + " " + lookup("Pseudo", "Negation", "not "
                + trigger("Negation_post", "unlikely")))
                + sentence("<ForSomeTime>for years</ForSomeTime> " + lookup("Pseudo", "History", "new") + " "
                + concept("cough"))
                + sentence(lookup("Pseudo", "History", "no") + " " + trigger("History", "history of") + " "
                + concept("asthma")));
        // The first four concepts have a Negation pseudo-trigger either lying between them and the
        // trigger or covering the trigger, for both pre and post triggers.
        for (int i = 0; i < 4; i++) {
            assertEquals(f.get(i).toString(), null, f.get(i).get("Directionality"));
        }
        assertEquals(null, f.get(4).get("Temporality"));
        // A History pseudo-trigger placed before the History trigger, and so outside the
        // trigger-to-concept span, does not block it.
        assertEquals("Historical", f.get(5).get("Temporality"));
    }

    @Test
    public void oneWordScopeNeedsFewTokensAndNoOtherConcept() throws Exception {
        List<FeatureMap> f = tag(sentence(trigger("History_OneWordScope", "old") + " "
                + tokens("a", "b", "c", "d", "e") + concept("stroke"))
                + sentence(trigger("History_OneWordScope", "old") + " "
                + tokens("a", "b", "c", "d", "e", "f") + concept("stroke"))
                + sentence(trigger("History_OneWordScope", "old") + " " + concept("fever") + " "
                + concept("stroke")));
        // Five tokens between old and stroke still count as in scope, while six tokens, in the
        // second sentence, do not.
        assertEquals("Historical", f.get(0).get("Temporality"));
        assertEquals(null, f.get(1).get("Temporality"));
        // In the third sentence fever directly follows the trigger and is tagged, but stroke is
        // not, because fever lies between it and the trigger.
        assertEquals("Historical", f.get(2).get("Temporality"));
        assertEquals(null, f.get(3).get("Temporality"));
    }

    @Test
    public void onlyConceptsAndTriggersInsideTheSentence() throws Exception {
        // The trigger sits in an earlier sentence than fever, so it must not reach across the
        // sentence boundary.
        assertEquals(null, feature(sentence(trigger("Negation_pre", "no") + " cough.") + " "
                + sentence(concept("fever")), "Directionality"));
        // "no rash spreading" with a Sentence ending inside the concept "rash"
        Document doc = document(trigger("Negation_pre", "no") + " " + concept("rash") + " spreading");
        // In "no rash spreading" the Sentence covers offsets 0 to 5, ending inside rash at 3 to 7,
        // so the concept is not wholly inside any sentence and gets no feature.
        doc.getAnnotations(MARKUPS).add(0L, 5L, "Sentence", Factory.newFeatureMap());
        assertEquals(null, tagIn(doc, MARKUPS).get(0).get("Directionality"));
    }

    @Test
    public void lookupWithoutMinorTypeSkipsThatScopeOnly() throws Exception {
        List<FeatureMap> f = tag(sentence("<Lookup majorType=\"Trigger\">x</Lookup> " + trigger("Negation_pre", "no")
                + " <ForSomeTime>for years</ForSomeTime> " + concept("pain"))
                + sentence(trigger("Negation_pre", "no") + " " + concept("cough")));
        // A Trigger lookup with no minorType in the sentence cancels the negation for pain, yet
        // the ForSomeTime span still marks it Historical, and the second sentence is still
        // negated.
        assertEquals(null, f.get(0).get("Directionality"));
        assertEquals("Historical", f.get(0).get("Temporality"));
        assertEquals("Negated", f.get(1).get("Directionality"));
    }
}
