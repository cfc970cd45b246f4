/*
 * Tags each CoreConcept in a document with context features found by looking for trigger
 * annotations in the same sentence. execute walks every Sentence in the configured annotation set
 * and picks the concepts lying within it. For each concept it runs processTagger once per scope.
 * It passes the sentence start for scopes that search before the concept and the sentence end for
 * those that search after it. processTagger finds the nearest trigger on that side and rejects it
 * if a terminator or pseudo trigger interferes; otherwise it writes Temporality, Experiencer or
 * Directionality onto the concept's features.
 */
package nlp.contextfeatureTaggerBRC;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Node;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.util.GateRuntimeException;

import java.util.Arrays;
import java.util.Vector;

public class ContextFeatureTaggerBRC extends AbstractLanguageAnalyser {

    /**
     * Name of the annotation set read for Sentence, CoreConcept, Lookup, Token and ForSomeTime
     * annotations; concepts in it receive the new features.
     */
    private String annotationSetName;

    public String getAnnotationSetName() {
        return annotationSetName;
    }

    public void setAnnotationSetName(String annotationSetName) {
        this.annotationSetName = annotationSetName;
    }

    public void execute() throws ExecutionException {

            // declare and initialize terminator lists

            // for historical
            String[] hisTer = {"Presentation", "Consistent", "ED", "Recent",
                    "for several days", "sudden onset of"};
            // Terminator minorTypes shared by the four history scopes; they match Lookup
            // annotations of majorType Terminator lying between the trigger and the concept.
            Vector hisTerminators = new Vector(Arrays.asList(hisTer));

            // for hypothetical
            String[] hypoTer = {"Diagnosis", "Patient", "Because"};
            Vector hypoTerminators = new Vector(Arrays.asList(hypoTer));

            // for experiencer
            String[] expTer = {"Patient", "Presentation", "Which"};
            Vector expTerminators = new Vector(Arrays.asList(expTer));


            // for Negation
            String[] negTer = {"But", "Presentation", "And", "Remain", "Punc",
                    "Etiology", "Because"};
            // Only Negation_pre uses this list, since processTagger clears the terminator result
            // for Negation_post.
            Vector negTerminators = new Vector(Arrays.asList(negTer));

            // get through all sentences
            AnnotationSet aSet = document.getAnnotations(annotationSetName);
            AnnotationSet sentences = aSet.get("Sentence");
            for (Annotation sent : sentences) {
                Node sn = sent.getStartNode();
                Node en = sent.getEndNode();
                AnnotationSet conceptAnns = aSet.get("CoreConcept",
                        sn.getOffset(), en.getOffset());
                for (Annotation con : conceptAnns) {
                    // Only concepts lying wholly within the sentence's offsets are tagged,
                    // whatever the range query returned.
                    if (con.getEndNode().getOffset().intValue() <= en.getOffset().intValue()
                            && con.getStartNode().getOffset().intValue() >= sn.getOffset().intValue()) {
                        // Scopes run in this order, so a Hypothetical match replaces a Temporality
                        // of Historical set by any of the four calls before it; the two post
                        // scopes receive the sentence end as their bound.
                        processTagger(aSet, con, "History", sn, hisTerminators);
                        processTagger(aSet, con, "ForSomeTime_pre", sn, hisTerminators);
                        processTagger(aSet, con, "ForSomeTime_post", en, hisTerminators);
                        processTagger(aSet, con, "History_OneWordScope", sn, hisTerminators);
                        processTagger(aSet, con, "Hypothetical", sn, hypoTerminators);
                        processTagger(aSet, con, "Experiencer", sn, expTerminators);
                        processTagger(aSet, con, "Negation_pre", sn, negTerminators);
                        processTagger(aSet, con, "Negation_post", en, negTerminators);
                    }
                }
            }
    }

    /**
     * sentenceBound is the sentence start for the "pre" scopes and the sentence end for the "_post" scopes,
     * as execute passes en for those. The scope name st selects both the trigger minorType and the
     * search direction.
     */
    public void processTagger(AnnotationSet s, Annotation a, String st,
            Node sentenceBound, Vector terminators) {
        // closeTri holds the nearest trigger found so far, and hpt collects every pseudo trigger
        // in the search region.
        Annotation closeTri = null;
        Vector hpt = new Vector();
        // Any NullPointerException in this body ends the scope for this concept with nothing
        // tagged, for example a Lookup lacking majorType or minorType, or a Token lacking string;
        // features set by earlier scopes stay.
        try {
            // cpoint is the start offset of the best trigger so far: 0 for scopes searching before
            // the concept, which any start passes, and the sentence end for post scopes, which any
            // start after the concept passes.
            int cpoint = 0;
            if (st.equals("Negation_post") || st.equals("ForSomeTime_post")) {
                cpoint = sentenceBound.getOffset().intValue();
            }
            Node cend = a.getEndNode();
            // The ForSomeTime scopes take ForSomeTime annotations as triggers instead of Lookup
            // triggers.
            if (st.equals("ForSomeTime_pre") || st.equals("ForSomeTime_post")) {
                AnnotationSet forsometime = null;
                if (st.equals("ForSomeTime_pre")) {
                    forsometime = s.get("ForSomeTime", sentenceBound.getOffset(), a.getStartNode().getOffset());
                } else {
                    forsometime = s.get("ForSomeTime", cend.getOffset(), sentenceBound.getOffset());
                }
                for (Annotation forsometimeAnn : forsometime) {
                    if (!st.equals("ForSomeTime_post")) {
                        // Before the concept the nearest candidate has the largest start; on a tie
                        // the one iterated last wins.
                        if (forsometimeAnn.getStartNode().getOffset().intValue() >= cpoint) {
                            cpoint = forsometimeAnn.getStartNode().getOffset().intValue();
                            closeTri = forsometimeAnn;
                        }
                    } else {
                        // After the concept the nearest candidate has the smallest start.
                        if (forsometimeAnn.getStartNode().getOffset().intValue() <= cpoint) {
                            cpoint = forsometimeAnn.getStartNode().getOffset().intValue();
                            closeTri = forsometimeAnn;
                        }
                    }
                }
            }
            AnnotationSet lookup = null;
            // Post scopes search from the concept's end to the sentence end; the others search
            // from the sentence start to the concept's start.
            if (st.equals("Negation_post") || st.equals("ForSomeTime_post")) {
                lookup = s.get("Lookup", cend.getOffset(), sentenceBound.getOffset());
            } else {
                lookup = s.get("Lookup", sentenceBound.getOffset(), a.getStartNode().getOffset());
            }
            for (Annotation lookupAnn : lookup) { 
                // get the closest trigger
                if (!st.equals("ForSomeTime_pre") && !st.equals("ForSomeTime_post")) { 
                    // The trigger minorType must equal the scope name exactly, so
                    // History_OneWordScope needs its own triggers. E.g. for Negation_pre with the
                    // sentence at 0, the concept at 20 and triggers starting at 5 and 12, cpoint
                    // ends at 12. For Negation_post with sentence end 80 and triggers at 40 and
                    // 55, it ends at 40.
                    if (lookupAnn.getFeatures().get("majorType").equals("Trigger") && lookupAnn.getFeatures().get("minorType").equals(st)) {
                        if (!st.equals("Negation_post")) { // trigger before the concept
                            if (lookupAnn.getStartNode().getOffset().intValue() >= cpoint) {
                                cpoint = lookupAnn.getStartNode().getOffset().intValue();
                                closeTri = lookupAnn;
                            }
                        } else { // trigger after the concept
                            if (lookupAnn.getStartNode().getOffset().intValue() <= cpoint) {
                                cpoint = lookupAnn.getStartNode().getOffset().intValue();
                                closeTri = lookupAnn;
                            }
                        }
                    }
                }
                // get the pseudo trigger
                if (!st.equals("ForSomeTime_pre") && !st.equals("ForSomeTime_post")) {
                    // Pseudo triggers match the scope name before its first underscore, so both
                    // negation scopes collect Negation pseudos and History_OneWordScope collects
                    // History ones.
                    if (lookupAnn.getFeatures().get("majorType").equals("Pseudo") && lookupAnn.getFeatures().get("minorType").equals(st.split("_")[0])) {
                        hpt.add(lookupAnn);
                    }
                } else {
                    // Both ForSomeTime scopes are blocked by History pseudo triggers.
                    if (lookupAnn.getFeatures().get("majorType").equals("Pseudo") && lookupAnn.getFeatures().get("minorType").equals("History")) {
                        hpt.add(lookupAnn);
                    }
                }
            }
            if (closeTri != null) {
                boolean isThereTer = false;
                // check whether there it contains any terminator
                AnnotationSet lookup2 = null;
                if (st.equals("Negation_post") || st.equals("ForSomeTime_post")) {
                    // Terminators are looked for only in the gap between the concept and the
                    // chosen trigger.
                    lookup2 = s.get("Lookup", a.getEndNode().getOffset(), closeTri.getStartNode().getOffset());
                } else {
                    lookup2 = s.get("Lookup", closeTri.getEndNode().getOffset(), a.getStartNode().getOffset());
                }
                for (Annotation lookup2Ann : lookup2) {
                    // A Lookup of majorType Terminator counts only if its minorType is in this
                    // scope's list.
                    if (lookup2Ann.getFeatures().get("majorType").equals("Terminator") && terminators.contains(lookup2Ann.getFeatures().get("minorType"))) {
                        isThereTer = true;
                    }
                }

                if (st.equals("History") || st.equals("ForSomeTime_pre")) {
                    // token "who" should be a terminator as well for historical(including 'for sometime') context
                    AnnotationSet tokens = s.get("Token", closeTri.getEndNode().getOffset(), a.getStartNode().getOffset());
                    for (Annotation tokenAnn : tokens) {
                        if (tokenAnn.getFeatures().get("string").equals("who")) {
                            isThereTer = true;
                        }
                    }
                }
                // check whether there is a pseudo trigger closest
                boolean isTherePseudo = false;
                for (int i = 0; i < hpt.size(); i++) {
                    Annotation hptAnn = (Annotation) hpt.get(i);
                    if (st.equals("Negation_post") || st.equals("ForSomeTime_post")) {
                        // With cpoint now the trigger's start, a pseudo that ends before the
                        // trigger or covers it cancels a post trigger. Since hpt only spans from
                        // the concept's end onward, such a pseudo lies between the concept and the
                        // trigger.
                        if (hptAnn.getEndNode().getOffset().intValue() <= cpoint) {
                            isTherePseudo = true;
                        }
                        if (hptAnn.getStartNode().getOffset().intValue() <= cpoint && hptAnn.getEndNode().getOffset().intValue() >= closeTri.getEndNode().getOffset().intValue()) {
                            isTherePseudo = true;
                        }
                    } else {
                        // Before the concept, a pseudo starting at or after the trigger's start,
                        // or starting earlier and reaching past the trigger's end, cancels the
                        // trigger.
                        if (hptAnn.getStartNode().getOffset().intValue() >= cpoint) {
                            isTherePseudo = true;
                        }
                        if (hptAnn.getStartNode().getOffset().intValue() < cpoint && hptAnn.getEndNode().getOffset().intValue() >= closeTri.getEndNode().getOffset().intValue()) {
                            isTherePseudo = true;
                        }
                    }

                }

                boolean onewordscope = false;
                if (st.equals("History_OneWordScope")) { // check whether the trigger is within a few tokens of the concept, with no other concept between
                    AnnotationSet tokenaset = s.get("Token", closeTri.getEndNode().getOffset(), a.getStartNode().getOffset());
                    AnnotationSet conceptaset = s.get("CoreConcept", closeTri.getEndNode().getOffset(), a.getStartNode().getOffset());
                    // E.g. a trigger ending at 10 and a concept starting at 25, with four tokens
                    // and no other CoreConcept between them, passes; six tokens would fail.
                    if (conceptaset.isEmpty() && tokenaset.size() <= 5) {
                        onewordscope = true;
                    }
                }

                // This clears any terminator found above.
                if (st.equals("Negation_post")) { // post negation context does not take terminators into account
                    isThereTer = false;
                }

                if (!isThereTer && !isTherePseudo) {
                    try {
                        // History_OneWordScope sets Historical only through onewordscope; the
                        // other three history scopes need no token limit.
                        if (st.equals("History") || st.equals("ForSomeTime_pre")||st.equals("ForSomeTime_post") || onewordscope){
                            a.getFeatures().put("Temporality", "Historical");
                        }
                        if (st.equals("Hypothetical")) {
                            a.getFeatures().put("Temporality", "Not particular");
                        }
                        if (st.equals("Experiencer")) {
                            a.getFeatures().put("Experiencer", "Other");
                        }
                        // Both negation scopes write the same Directionality value.
                        if (st.split("_")[0].equals("Negation")) {
                            a.getFeatures().put("Directionality", "Negated");
                        }
                    } catch (Exception e) {
                        // Any failure while writing features is rethrown unchecked, so it is not
                        // swallowed by the outer NullPointerException handler.
                        throw new GateRuntimeException(e);
                    }
                }
            }
        } catch (NullPointerException ex) {
        }
    }
}
