/*
 * Carries Organisation models directly as the data list, with no wrapper entry type.
 */
package uk.co.garnolia.garnolia.data.api.bodys.response;

import java.util.List;

import lombok.Data;
import uk.co.garnolia.garnolia.data.orm.models.Organisation;

@Data
public class FetchOrganisationInfoResponseBody extends AbstractResponseStandardApi {
    private List<Organisation> data;

}
