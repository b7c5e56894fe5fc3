/*
 * Renders one HTML form with the converter at an HTML width of 800, once with PDF forms enabled
 * and once without, then reads the resulting AcroForm with PDFBox. With forms on, each control
 * should appear under its name attribute as a field of the matching PDFBox type. The fields should
 * carry the HTML's options, value, password flag, checked state and push button. With forms off,
 * the field list should be empty or the AcroForm absent.
 */
package org.wellarel.html.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.wellarel.melvatro.MELVATRO;

/**
 * Form controls (textarea, select, input) on the PDF device: with PDF forms on they become form
 * fields named after the controls, with their options and values; without, they are only drawn.
 */
public class InputElementTest {

    /**
     * One control of each kind. The selected option, the checked box and the second of the two
     * radios are what the PDF values are checked against.
     */
    private static final String FORM = "<html><body><form>"
            + "<textarea name='note' rows='3' cols='20'>hello</textarea>"
            + "<select name='fruit'><option value='a'>Apple</option><option value='b' selected>Banana</option></select>"
            + "<input type='text' name='user' value='Alice'><input type='password' name='pin' value='1234'>"
            + "<input type='checkbox' name='agree' checked><input type='radio' name='r' value='a'>"
            + "<input type='radio' name='r' value='b' checked><input type='submit' value='Send'>"
            + "</form></body></html>";

    private static PDDocument render(boolean forms) throws Exception {
        MELVATRO converter = new MELVATRO();
        converter.setHtmlWidth(800);
        // The second argument stays null; only the flag differs between the two renders.
        converter.generatePdfForms(forms, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.render(new StringReader(FORM), out);
        return Loader.loadPDF(out.toByteArray());
    }

    /**
     * A missing AcroForm counts as no fields, so the render without forms can be checked with
     * isEmpty().
     */
    private static List names(PDAcroForm form) {
        List result = new ArrayList();
        if (form != null) {
            // getFieldTree also walks nested fields, so every field is listed.
            for (Iterator it = form.getFieldTree().iterator(); it.hasNext();) {
                result.add(((PDField) it.next()).getFullyQualifiedName());
            }
        }
        return result;
    }

    @Test
    public void controlsBecomeFormFieldsOnlyWithPdfForms() throws Exception {
        PDDocument pdf = render(true);
        try {
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
            assertNotNull(form);
            List names = names(form);
            assertTrue(names.toString(), names.contains("note"));
            assertTrue(names.toString(), names.contains("fruit"));
            PDField fruit = form.getField("fruit");
            assertTrue(fruit instanceof PDChoice);
            // Two options, one per option element.
            assertEquals(2, ((PDChoice) fruit).getOptionsDisplayValues().size());
            PDField user = form.getField("user");
            assertTrue(user instanceof PDTextField);
            assertEquals("Alice", user.getValueAsString());
            assertTrue(form.getField("pin") instanceof PDTextField);
            assertTrue(((PDTextField) form.getField("pin")).isPassword());
            assertTrue(((PDCheckBox) form.getField("agree")).isChecked());
            // The radio group r takes the value of its checked button, b.
            assertEquals("b", form.getField("r").getValueAsString());
            boolean button = false;
            // The submit input has no name to look it up by, so the tree is searched for any push
            // button.
            for (Iterator it = form.getFieldTree().iterator(); it.hasNext();) {
                button = button || it.next() instanceof PDPushButton;
            }
            assertTrue(button);
        } finally {
            pdf.close();
        }

        pdf = render(false);
        try {
            assertTrue(names(pdf.getDocumentCatalog().getAcroForm()).isEmpty());
        } finally {
            pdf.close();
        }
    }
}
