package uk.co.garnolia.garnolia.data.realtime.parsing;

import java.util.List;

import lombok.Data;

import uk.co.garnolia.garnolia.data.orm.models.PemSlot;

/** The data of a message on a parents' evening session's channel: the slots that changed. */
@Data
public class PemRealTimeResponse {
    /**
     * Lombok generates getPayload and setPayload, plus equals and hashCode over payload.
     */
    private List<PemSlot> payload;
}
