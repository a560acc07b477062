package br.com.evvivia.motorista;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EscPosEncoderTest {

    private static final String CUT = "\n\n\n\u001DVB\u0000";

    @Test
    public void wrapsAt32ColumnsTruncatesLongItemLinesAndSetsAlignmentAndBold() throws Exception {
        assertEquals("\u001B@\u001Ba\u0000" + "0123456789abcdefghijklmnopqrstuv\nwxyz\nfim\n" + CUT,
                new String(EscPosEncoder.fromPlainText("0123456789abcdefghijklmnopqrstuvwxyz\nfim"), ISO_8859_1));
        final String cupom = new String(EscPosEncoder.fromCupomJson("{\"itens\":[{\"desc\":\"Gas\",\"qtd\":\"1000\","
                + "\"unit\":\"123456789012345678901\",\"total\":\"99,99\"}],\"total\":\"TOTAL 99,99\"}"), ISO_8859_1);
        assertTrue(cupom.startsWith("\u001B@\u001Ba\u0001\u001BE\u0001EVVIVIA\n\u001BE\u0000Comprovante de venda\n"));
        assertTrue(cupom.contains("\nGas\n1000 x 1234567890123456789 99,99\n"));
        assertTrue(cupom.endsWith("\u001Ba\u0002\u001BE\u0001TOTAL 99,99\n\u001BE\u0000" + "-".repeat(32) + "\n\u001Ba\u0001" + CUT));
    }
}
