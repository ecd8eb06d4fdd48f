/*
 * Holds the parsed dictionary: for each template id, a map from language to that language's text.
 */
package hu.welvirel.onlineradioapplication.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;

/**
 * The .dictionary file: templateId -> language -> text.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DictionaryData {

    private Map<String, Map<String, Object>> dictionary;

    public DictionaryData() {
    }
}
