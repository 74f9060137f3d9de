/*
 * Builds JPA entity instances by reflection from a map of loosely typed values, and reads or
 * writes their bean properties. loadEntity instantiates the named class, gathers fields through
 * getAllFields, converts each matching map value to the field's declared type and passes it to
 * invokeSetter. invokeSetter and invokeGetter look up a name on the object's own class first and
 * otherwise fall through to the object held in its "id" property, so embedded-id fields are
 * reached through the entity. getIdPropertyObj finds the @Id or @EmbeddedId property and reads it,
 * and buildEntityObj creates an entity with an empty embedded id already attached.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidEntityException;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.solacesystems.common.util.Base64;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Id;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;

import reactor.util.annotation.Nullable;

@Slf4j
public class BeanUtil {
    /**
     * Tried in list order by parseIsoDate, and the first formatter that parses wins; the ISO
     * date-time formatters need a 'T' separator, so a value with a space between date and time
     * falls through to the space-separated patterns near the end.
     */
    private static final List<DateTimeFormatter> ISO_DATE_FORMATTERS = List.of(
        DateTimeFormatter.ISO_OFFSET_DATE_TIME,
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ISO_INSTANT,
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd")
    );

    /**
     * Requires a public no-argument constructor on the named class. Map keys that match no
     * gathered field are ignored, and absent keys or null values leave the field at its default.
     * Branches compare the declared type exactly with wrapper classes, so primitive fields such as
     * int skip them and reach the final branch unchanged. Parse failures in the numeric branches
     * leave this method as NumberFormatException, not wrapped.
     */
    public static Object loadEntity(String jpaEntity, Map<String, Object> dataMap, ValueTransferConfig valueTransferConfig) throws ClassNotFoundException, NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InvalidPropertyException, InvalidEntityException, NoSuchFieldException, ParseException {
        Class dbPOJOClass = Class.forName(jpaEntity);
        Constructor dbPOJOConstructor = dbPOJOClass.getConstructor();
        Object obj = dbPOJOConstructor.newInstance();

        // When the entity's "id" type is named after the entity plus "Id", this call also attaches
        // a fresh id object to obj, so the id's fields come first in the array and their setters
        // route to it.
        Field[] allFields = getAllFields(jpaEntity, dbPOJOClass, obj);

        for (Field pojoField : allFields) {
            String fieldName = pojoField.getName();
            Class fieldType = pojoField.getType();
            if (dataMap.containsKey(fieldName)) {
                Object fieldVal = dataMap.get(fieldName);
                if (fieldVal != null) {
                    if (String.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, String.valueOf(fieldVal));
                    } else if (Long.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, Long.parseLong(fieldVal.toString()));
                    } else if (Boolean.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, Boolean.parseBoolean(fieldVal.toString()));
                    } else if (Integer.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, Integer.parseInt(fieldVal.toString()));
                    } else if (Float.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, Float.parseFloat(fieldVal.toString()));
                    } else if (Double.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, Double.parseDouble(fieldVal.toString()));
                    } else if (BigDecimal.class.equals(fieldType)) {
                        invokeSetter(obj, fieldName, new BigDecimal(fieldVal.toString()));
                    } else if (Date.class.equals(fieldType)) {
                        // Numeric strings are epoch values scaled by digit count: ten digits are
                        // seconds (1700000000 becomes 1700000000000 ms), sixteen digits are
                        // microseconds divided down to milliseconds, and any other length is taken
                        // as milliseconds as it is.
                        if (NumberUtils.isCreatable(fieldVal.toString())) {
                            // to milliseconds
                            // timestamps(ms) less 13 or 10 add 3 zero, so should multiply 1000
                            long ts = 0L;
                            switch(fieldVal.toString().length()) {
                             case 10: ts = Long.parseLong(fieldVal.toString()) * 1000L;break;
                             case 16: ts = Long.parseLong(fieldVal.toString()) / 1000L;break;
                             default: ts = Long.parseLong(fieldVal.toString());
                            }
                            invokeSetter(obj, fieldName, new Date(ts));
                        } else {
                            // With transform-engine parsing off the value goes through the ISO
                            // formatter list; with it on, commons-lang DateUtils parses it against
                            // the configured time format and throws ParseException when it does
                            // not match.
                            if (!valueTransferConfig.isEnableTransformEngineParse()) {
                                invokeSetter(obj, fieldName, parseIsoDate(fieldVal.toString()));
                            } else {
                                invokeSetter(obj, fieldName, DateUtils.parseDate(fieldVal.toString(), valueTransferConfig.getTimeFormat()));
                            }
                        }

                    } else if (java.sql.Date.class.equals(fieldType)) {
                        if (NumberUtils.isCreatable(fieldVal.toString())) {
                            // to milliseconds
                            long ts = 0L;
                            // Same scaling as the java.util.Date branch; the explicit 13-digit
                            // case gives the same result as the default.
                            switch(fieldVal.toString().length()) {
                                case 10: ts = Long.parseLong(fieldVal.toString()) * 1000L;break;
                                case 13: ts = Long.parseLong(fieldVal.toString());break;
                                case 16: ts = Long.parseLong(fieldVal.toString()) / 1000L;break;
                                default: ts = Long.parseLong(fieldVal.toString());
                            }
                            invokeSetter(obj, fieldName, new java.sql.Date(ts));
                        } else {
                            if (!valueTransferConfig.isEnableTransformEngineParse()) {
                                invokeSetter(obj, fieldName, new java.sql.Date(parseIsoDate(fieldVal.toString()).getTime()));
                            } else {
                                invokeSetter(obj, fieldName, new java.sql.Date(DateUtils.parseDate(fieldVal.toString(), valueTransferConfig.getTimeFormat()).getTime()));
                            }
                        }

                    } else if (byte[].class.equals(fieldType)) {
                        // The encoding name is compared case-sensitively; any value other than
                        // BASE64 or HEX leaves the field unset without error.
                        if ("BASE64".equals(valueTransferConfig.getBlobEncoding())) {
                            invokeSetter(obj, fieldName, Base64.decode(fieldVal.toString()));
                        } else if ("HEX".equals(valueTransferConfig.getBlobEncoding())) {
                            invokeSetter(obj, fieldName, DataTypeUtil.decodeHexString(fieldVal.toString()));
                        }
                    }
                    else if (fieldVal instanceof Map) {
                        Map idMap = (Map) dataMap.get(fieldName);
                        Object id = buildEntityObj(fieldType.getTypeName());
                        new BeanWrapperImpl(id).setPropertyValues(new MutablePropertyValues(idMap), true);
                        invokeSetter(obj, fieldName, id);
                    } else {
                        // Any other value is passed through unchanged; invokeSetter only coerces
                        // to String or Integer, so other type mismatches surface as
                        // InvalidPropertyException from the failed setter call.
                        invokeSetter(obj, fieldName, fieldVal);
                    }
                }

            }
        }
        return obj;
    }

    /**
     * Each formatter is tried in turn, and parseBest keeps the first of the four queries, in
     * listed order, that the parsed text supports. Local date-times are placed in the JVM default
     * zone and bare dates at the start of that day, so results depend on the host zone. Parse
     * errors are swallowed to move on; a ParseException at offset 0 is thrown only after every
     * formatter fails.
     */
    private static Date parseIsoDate(String value) throws ParseException {
        for (DateTimeFormatter formatter : ISO_DATE_FORMATTERS) {
            try {
                TemporalAccessor ta = formatter.parseBest(value,
                    OffsetDateTime::from,
                    LocalDateTime::from,
                    LocalDate::from,
                    Instant::from);
                if (ta instanceof OffsetDateTime) {
                    return Date.from(((OffsetDateTime) ta).toInstant());
                } else if (ta instanceof LocalDateTime) {
                    return Date.from(((LocalDateTime) ta).atZone(ZoneId.systemDefault()).toInstant());
                } else if (ta instanceof LocalDate) {
                    return Date.from(((LocalDate) ta).atStartOfDay(ZoneId.systemDefault()).toInstant());
                } else if (ta instanceof Instant) {
                    return Date.from((Instant) ta);
                }
            } catch (DateTimeParseException | UnsupportedTemporalTypeException ignored) {
            }
        }
        throw new ParseException("Unsupported ISO date format: " + value, 0);
    }

    /**
     * Only fields declared directly on the entity class are returned, never inherited ones. The
     * embedded-id test is by naming: the class must declare a field "id" whose type's fully
     * qualified name is the entity name plus "Id", for example entity com.x.Order with id type
     * com.x.OrderId. Then a new id is created through its public no-argument constructor and set
     * on obj, and its declared fields are placed before the entity's own.
     */
    protected static Field[] getAllFields(String jpaEntity, Class dbPOJOClass, Object obj) throws NoSuchFieldException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, InvalidPropertyException {
        Field[] allFields = new Field[0];
        // If entity has embedded id then need to create an object of embedded id and set it to entity obj
        if(FieldUtils.getDeclaredField(obj.getClass(), "id", true) != null && obj.getClass().getDeclaredField("id").getType().getTypeName().equals(jpaEntity+"Id")) {
            Constructor idConstructor = obj.getClass().getDeclaredField("id").getType().getConstructor();
            Object id = idConstructor.newInstance();
            invokeSetter(obj,"id",id);
            allFields = ArrayUtils.addAll(id.getClass().getDeclaredFields(), new Field[0]);
        }
        // Get declared methods
        log.debug("DeclaredMethods of jpaEntity: {}", Arrays.toString(dbPOJOClass.getDeclaredMethods()));
        // Get declared fields
        allFields = ArrayUtils.addAll(allFields, dbPOJOClass.getDeclaredFields());
        log.debug("Fields of jpaEntity: {}", Arrays.toString(allFields));
        return allFields;
    }

    /*
     * Notice:
     * If the property is a member variable of the parent class and not exists in obj, then return failure.
     * If the property is not in obj, it is set on the embedded id.
     */
    public static void invokeSetter(Object obj, String fieldName, Object value) throws InvalidPropertyException {
        // A name declared on obj's own class is set there; otherwise the class must declare "id",
        // whose current value must be non-null and whose class must declare the name, and the
        // value is set on that id. Values bound for String properties are converted with toString
        // and those for Integer properties with parseInt; other values pass unchanged.
        // Introspection and invocation failures, including a NumberFormatException from parseInt,
        // are rethrown as InvalidPropertyException.
        try {
            PropertyDescriptor pd = null;
            // If the property is a member variable of the parent class and not exists in obj, then return failure.
            if (FieldUtils.getDeclaredField(obj.getClass(), fieldName, true) == null) {
                if (FieldUtils.getDeclaredField(obj.getClass(), "id", true) == null) {
                    log.error("ERROR in invokeSetter,{} NOT in entity {}!",fieldName,obj.getClass().getName());
                    throw new InvalidPropertyException(fieldName + " of " + obj.getClass().getName());
                }
                // Get Embedded id
                pd = new PropertyDescriptor("id", obj.getClass());
                Object id = pd.getReadMethod().invoke(obj);
                if(id == null) {
                    log.error("ERROR in invokeSetter,id of entity {} is Null!",obj.getClass().getName());
                    throw new InvalidPropertyException("id of " + obj.getClass().getName());
                }
                if (FieldUtils.getDeclaredField(id.getClass(), fieldName, true) == null) {
                    log.error("ERROR in invokeSetter,{} NOT in entity or embedded id {}!",fieldName,obj.getClass().getName());
                    throw new InvalidPropertyException(fieldName + " of " + id.getClass().getName());
                }
                pd = new PropertyDescriptor(fieldName, id.getClass());
                // obj now points at the id, so the final write and the error message in the catch
                // both refer to the id object.
                obj = id;
                if(value != null && pd.getPropertyType().equals(String.class)){
                    value = value.toString();
                }else if(value != null && pd.getPropertyType().equals(Integer.class)){
                    value = Integer.parseInt(value.toString());
                }
            }
            else{
                pd = new PropertyDescriptor(fieldName, obj.getClass());
                if(value != null && pd.getPropertyType().equals(String.class)){
                    value = value.toString();
                }else if(value != null && pd.getPropertyType().equals(Integer.class)){
                    value = Integer.parseInt(value.toString());
                }
            }
            Method method = pd.getWriteMethod();
            // A null value for a primitive property makes invoke throw IllegalArgumentException,
            // which is reported as InvalidPropertyException.
            method.invoke(obj, value);
        } catch (IntrospectionException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            log.error("ERROR in invokeSetter for property [{}]", fieldName, e);
            throw new InvalidPropertyException(fieldName + " of " + obj.getClass().getName() + ": " + e);
        }
    }


    /*
     * Notice:
     * If the property is a member variable of the parent class and not exists in obj, then return null.
     * If the property's ID is null, then throw InvalidPropertyException.
     */
    @Nullable
    public static Object invokeGetter(Object obj, String fieldName) throws InvalidPropertyException {
        // Uses the same lookup as invokeSetter but returns null when the class declares neither
        // the name nor "id". Only a null id yields InvalidPropertyException; an id class lacking
        // the property, or any other reflection failure, is rethrown wrapped in RuntimeException.
        try {
            PropertyDescriptor pd = null;
            // If the property is a member variable of the parent class and not exists in obj, then return null.
            if (FieldUtils.getDeclaredField(obj.getClass(), fieldName, true) == null) {
                if (FieldUtils.getDeclaredField(obj.getClass(), "id", true) == null) {
                    return null;
                }
                // Get Embedded id
                pd = new PropertyDescriptor("id", obj.getClass());
                Object id = pd.getReadMethod().invoke(obj);
                if(id == null) {
                    log.error("ERROR in invokeGetter,id of entity {} is Null!",obj.getClass().getName());
                    throw new InvalidPropertyException("id of " + obj.getClass().getName());
                }
                pd = new PropertyDescriptor(fieldName, id.getClass());
                obj = id;
                Method method = pd.getReadMethod();
                return method.invoke(obj);
            }
            pd = new PropertyDescriptor(fieldName, obj.getClass());
            Method method = pd.getReadMethod();
            return method.invoke(obj);
        } catch (IntrospectionException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException e) {
            log.error("ERROR in invokeGetter for property [{}]", fieldName, e);
            throw new RuntimeException(e);
        }
    }

    public static Object getIdPropertyObj(Class clazz,Object obj){
        Id idColumn = null;
        EmbeddedId embeddedIdColumn = null;
        String property = null;
        try{
            Field[] fields = clazz.getDeclaredFields();
            for(Field f:fields){
                idColumn = f.getAnnotation(Id.class);
                if (idColumn != null) {
                    property = f.getName();
                    break;
                }
            }
            if(idColumn == null) {
                for(Field f:fields){
                    // Fields without both accessors are skipped because the PropertyDescriptor
                    // constructor below would throw IntrospectionException for them.
                    if (!hasAccessors(clazz, f)) {
                        continue;
                    }
                    PropertyDescriptor pd = new PropertyDescriptor(f.getName(), clazz);
                    idColumn = pd.getReadMethod().getAnnotation(Id.class);
                    if (idColumn != null) {
                        property = f.getName();
                        break;
                    }
                }
            }
            if(idColumn == null) {
                for(Field f:fields){
                    if (!hasAccessors(clazz, f)) {
                        continue;
                    }
                    PropertyDescriptor pd = new PropertyDescriptor(f.getName(), clazz);
                    embeddedIdColumn = pd.getReadMethod().getAnnotation(EmbeddedId.class);
                    if (embeddedIdColumn != null) {
                        property = f.getName();
                        break;
                    }
                }
            }

            if (idColumn == null && embeddedIdColumn == null) {
                log.error("ERROR in getIdPropertyObj, property with annotation @Id NOT found.");
                throw new RuntimeException();
            }
            return invokeGetter(obj,property);
        } catch (IntrospectionException e) {
            log.error("ERROR in getPropertyColumnName", e);
            throw new RuntimeException(e);
        } catch (InvalidPropertyException e) {
            log.error("ERROR in getIdPropertyObj", e);
            throw new RuntimeException(e);
        }
    }

    /** @return whether a field has the getter and setter of a bean property */
    private static boolean hasAccessors(Class clazz, Field field) {
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(clazz, field.getName());
        return pd != null && pd.getReadMethod() != null && pd.getWriteMethod() != null;
    }

    public static Object buildEntityObj(String jpaEntity) throws InvalidEntityException {
        Object obj = null;
        try {
            Class dbPOJOClass = Class.forName(jpaEntity);
            Constructor dbPOJOConstructor = dbPOJOClass.getConstructor();
            obj = dbPOJOConstructor.newInstance();

            Field field = FieldUtils.getDeclaredField(dbPOJOClass, "id", true);
            if (field != null){
                PropertyDescriptor pd = new PropertyDescriptor("id", obj.getClass());
                if(field.getAnnotation(EmbeddedId.class) != null || pd.getReadMethod().getAnnotation(EmbeddedId.class) != null) {
                    Class idClass = field.getType();
                    Constructor idConstructor = idClass.getConstructor();
                    Object id = idConstructor.newInstance();
                    pd.getWriteMethod().invoke(obj,id);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException |
                 InvocationTargetException | IntrospectionException e) {
            log.error("ERROR in buildEntityObj, entity {} NOT initialized.", jpaEntity);
            throw new InvalidEntityException(e.getMessage());
        }
        return obj;
    }
}
