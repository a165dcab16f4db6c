/*
 * Holds a parents' evening callback request: contact name, number and time, plus teacher notes.
 */
package uk.co.garnolia.garnolia.data.api.bodys.utils;

import lombok.Data;

@Data
public class FetchParentsEveningResponseBodyDataCallbackRequest {
    private String contactName;
    private String contactNumber;
    private String contactTime;
    private String teacherNotes;
}
