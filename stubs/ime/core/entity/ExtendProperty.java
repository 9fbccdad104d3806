package ime.core.entity;

import javax.persistence.MappedSuperclass;

/**
 * Platform stand-in: the base of extension properties. The part calls none of its members.
 */
@MappedSuperclass
public class ExtendProperty {
}
