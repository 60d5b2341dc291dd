/*
 * Holds one event id, with accessors, equals, hashCode and toString generated by Lombok's @Data.
 */
package main.stat;

import lombok.Data;

@Data
public class SimpleEvent {
    private String eventId;
}
