-- Schema of the shop for PostgreSQL (profile postgresql: spring.sql.init.platform=postgresql), run
-- at every start-up. The same tables and columns as schema-h2.sql; the JSON-typed fields are jsonb
-- columns, written and read as io.r2dbc.postgresql.codec.Json by R2dbcConfiguration's converters.

CREATE TABLE IF NOT EXISTS customers (
    id                BIGSERIAL PRIMARY KEY,
    user_id           VARCHAR(255),
    first_name        VARCHAR(255),
    last_name         VARCHAR(255),
    email             VARCHAR(255),
    phone             VARCHAR(64),
    avatar            VARCHAR(2048),
    note              VARCHAR(4096),
    accepts_marketing BOOLEAN,
    orders_count      INT,
    total_spent       DECIMAL(19, 2),
    type              VARCHAR(50),
    status            VARCHAR(50),
    tags              JSONB,
    created_at        TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    last_order_at     TIMESTAMP WITH TIME ZONE,
    last_seen_at      TIMESTAMP WITH TIME ZONE,
    CONSTRAINT uk_customers_user_id UNIQUE (user_id)
);

CREATE TABLE IF NOT EXISTS user_addresses (
    id             BIGSERIAL PRIMARY KEY,
    customer_id    BIGINT,
    first_name     VARCHAR(255),
    last_name      VARCHAR(255),
    contact_phone  VARCHAR(64),
    province       VARCHAR(255),
    province_code  VARCHAR(64),
    city           VARCHAR(255),
    city_code      VARCHAR(64),
    district       VARCHAR(255),
    district_code  VARCHAR(64),
    street_address VARCHAR(1024),
    postal_code    VARCHAR(32),
    is_default     BOOLEAN,
    created_at     TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at     TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS sales_channels (
    id          BIGSERIAL PRIMARY KEY,
    code        VARCHAR(50),
    name        VARCHAR(255),
    description VARCHAR(4096),
    is_enabled  BOOLEAN,
    created_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uk_sales_channels_code UNIQUE (code)
);

CREATE TABLE IF NOT EXISTS payment_methods (
    id         BIGSERIAL PRIMARY KEY,
    provider   VARCHAR(50),
    scene      VARCHAR(50),
    name       VARCHAR(255),
    config     JSONB,
    is_enabled BOOLEAN,
    CONSTRAINT uk_payment_methods_provider_scene UNIQUE (provider, scene)
);

CREATE TABLE IF NOT EXISTS sales_channel_payment_methods (
    id                BIGSERIAL PRIMARY KEY,
    sales_channel_id  BIGINT,
    payment_method_id BIGINT
);

CREATE TABLE IF NOT EXISTS product_categories (
    id          BIGSERIAL PRIMARY KEY,
    name        VARCHAR(255),
    slug        VARCHAR(255),
    description VARCHAR(4096),
    parent_id   BIGINT,
    created_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uk_product_categories_slug UNIQUE (slug)
);

CREATE TABLE IF NOT EXISTS products (
    id                 BIGSERIAL PRIMARY KEY,
    handle             VARCHAR(255),
    title              VARCHAR(1024),
    description        TEXT,
    cover_image_url    VARCHAR(2048),
    product_type       VARCHAR(50),
    spec_definition    JSONB,
    category_id        BIGINT,
    status             VARCHAR(50),
    external_link_url  VARCHAR(2048),
    min_price          DECIMAL(19, 2),
    max_price          DECIMAL(19, 2),
    min_original_price DECIMAL(19, 2),
    max_original_price DECIMAL(19, 2),
    created_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uk_products_handle UNIQUE (handle),
    -- ProductCategoryServiceImpl.delete maps this violation to DeleteConstraintException.
    CONSTRAINT fk_products_category FOREIGN KEY (category_id) REFERENCES product_categories (id)
);

CREATE TABLE IF NOT EXISTS product_descriptions (
    id         BIGSERIAL PRIMARY KEY,
    product_id BIGINT,
    content    TEXT
);

CREATE TABLE IF NOT EXISTS product_images (
    id         BIGSERIAL PRIMARY KEY,
    product_id BIGINT,
    image_url  VARCHAR(2048),
    sort_order INT
);

CREATE TABLE IF NOT EXISTS shipping_profiles (
    id          BIGSERIAL PRIMARY KEY,
    name        VARCHAR(255),
    description VARCHAR(4096),
    is_default  BOOLEAN,
    created_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS shipping_zones (
    id                  BIGSERIAL PRIMARY KEY,
    shipping_profile_id BIGINT,
    name                VARCHAR(255),
    description         VARCHAR(4096),
    province_codes      JSONB,
    created_at          TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at          TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    -- ShippingProfileConsoleRouter deletes a profile by id alone: its zones and rates go with it.
    CONSTRAINT fk_shipping_zones_shipping_profile FOREIGN KEY (shipping_profile_id)
        REFERENCES shipping_profiles (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS shipping_rates (
    id               BIGSERIAL PRIMARY KEY,
    shipping_zone_id BIGINT,
    name             VARCHAR(255),
    description      VARCHAR(4096),
    price            DECIMAL(19, 2),
    criteria_type    VARCHAR(50),
    min_value        DECIMAL(19, 2),
    max_value        DECIMAL(19, 2),
    created_at       TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at       TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT fk_shipping_rates_shipping_zone FOREIGN KEY (shipping_zone_id)
        REFERENCES shipping_zones (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS product_variants (
    id                   BIGSERIAL PRIMARY KEY,
    product_id           BIGINT,
    shipping_profile_id  BIGINT,
    spec_values          JSONB,
    price                DECIMAL(19, 2),
    original_price       DECIMAL(19, 2),
    track_inventory      BOOLEAN,
    stock                INT,
    sku_code             VARCHAR(255),
    barcode              VARCHAR(255),
    is_shipping_required BOOLEAN,
    weight_g             INT,
    length_mm            INT,
    width_mm             INT,
    height_mm            INT,
    image_url            VARCHAR(2048),
    status               VARCHAR(50),
    created_at           TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at           TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    -- Variants of a deleted shipping profile are left without one.
    CONSTRAINT fk_product_variants_shipping_profile FOREIGN KEY (shipping_profile_id)
        REFERENCES shipping_profiles (id) ON DELETE SET NULL
);

CREATE TABLE IF NOT EXISTS cart_items (
    id                 BIGSERIAL PRIMARY KEY,
    customer_id        BIGINT,
    product_variant_id BIGINT,
    quantity           INT,
    created_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    -- CartServiceImpl.listCartItems expects the variant of every cart item to exist,
    -- deleting a product (ProductConsoleRouter.deleteProduct) removes it from the carts.
    CONSTRAINT fk_cart_items_product_variant FOREIGN KEY (product_variant_id)
        REFERENCES product_variants (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS orders (
    id                 BIGSERIAL PRIMARY KEY,
    order_code         VARCHAR(64),
    customer_id        BIGINT,
    sales_channel_id   BIGINT,
    total_amount       DECIMAL(19, 2),
    shipping_address   JSONB,
    status             VARCHAR(50) DEFAULT 'OPEN',
    payment_status     VARCHAR(50),
    fulfillment_status VARCHAR(50),
    refund_status      VARCHAR(50),
    customer_notes     VARCHAR(4096),
    paid_at            TIMESTAMP WITH TIME ZONE,
    created_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uk_orders_order_code UNIQUE (order_code),
    -- SalesChannelServiceImpl.delete maps this violation to DeleteConstraintException.
    CONSTRAINT fk_orders_sales_channel FOREIGN KEY (sales_channel_id) REFERENCES sales_channels (id)
);

CREATE TABLE IF NOT EXISTS order_items (
    id                       BIGSERIAL PRIMARY KEY,
    order_id                 BIGINT,
    product_variant_id       BIGINT,
    product_id               BIGINT,
    quantity                 INT,
    unit_price               DECIMAL(19, 2),
    item_title               VARCHAR(1024),
    item_image_url           VARCHAR(2048),
    product_variant_snapshot JSONB,
    refunded_quantity        INT DEFAULT 0,
    fulfilled_quantity       INT DEFAULT 0,
    -- ProductConsoleRouter.deleteProduct maps this violation to DeleteConstraintException
    -- (ordered variants are archived, not deleted).
    CONSTRAINT fk_order_items_product_variant FOREIGN KEY (product_variant_id)
        REFERENCES product_variants (id)
);

CREATE TABLE IF NOT EXISTS payment_sessions (
    id                     BIGSERIAL PRIMARY KEY,
    session_code           VARCHAR(64),
    order_id               BIGINT,
    payment_method_id      BIGINT,
    amount                 DECIMAL(19, 2),
    status                 VARCHAR(50),
    gateway_payload        TEXT,
    gateway_notify_payload TEXT,
    gateway_trade_no       VARCHAR(255),
    expire_at              TIMESTAMP WITH TIME ZONE,
    paid_at                TIMESTAMP WITH TIME ZONE,
    created_at             TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at             TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uk_payment_sessions_session_code UNIQUE (session_code),
    -- PaymentMethodServiceImpl.delete maps this violation to DeleteConstraintException.
    CONSTRAINT fk_payment_sessions_payment_method FOREIGN KEY (payment_method_id)
        REFERENCES payment_methods (id)
);

CREATE TABLE IF NOT EXISTS transaction (
    id                     BIGSERIAL PRIMARY KEY,
    order_id               BIGINT,
    payment_session_id     BIGINT,
    customer_id            BIGINT,
    amount                 DECIMAL(19, 2),
    payment_gateway        VARCHAR(255),
    gateway_transaction_id VARCHAR(255),
    status                 VARCHAR(50),
    created_at             TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS fulfillment_methods (
    id           BIGSERIAL PRIMARY KEY,
    name         VARCHAR(255),
    type         VARCHAR(50),
    instructions VARCHAR(4096),
    config       JSONB,
    is_active    BOOLEAN,
    is_automated BOOLEAN,
    CONSTRAINT uk_fulfillment_methods_name UNIQUE (name)
);

CREATE TABLE IF NOT EXISTS fulfillments (
    id           BIGSERIAL PRIMARY KEY,
    order_id     BIGINT,
    type         VARCHAR(50),
    status       VARCHAR(50),
    processed_at TIMESTAMP WITH TIME ZONE,
    completed_at TIMESTAMP WITH TIME ZONE,
    updated_at   TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS fulfillment_items (
    id               BIGSERIAL PRIMARY KEY,
    fulfillment_id   BIGINT,
    order_item_id    BIGINT,
    quantity         INT,
    delivery_payload JSONB,
    instructions     VARCHAR(4096)
);

CREATE TABLE IF NOT EXISTS fulfillment_labels (
    id              BIGSERIAL PRIMARY KEY,
    fulfillment_id  BIGINT,
    carrier         VARCHAR(255),
    tracking_number VARCHAR(255),
    tracking_url    VARCHAR(2048),
    label_url       VARCHAR(2048),
    status          VARCHAR(50),
    created_at      TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    updated_at      TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    shipped_at      TIMESTAMP WITH TIME ZONE,
    delivered_at    TIMESTAMP WITH TIME ZONE,
    cancelled_at    TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS refund (
    id           BIGSERIAL PRIMARY KEY,
    refund_code  VARCHAR(64),
    order_id     BIGINT,
    customer_id  BIGINT,
    total_amount DECIMAL(19, 2),
    status       VARCHAR(50),
    reason       VARCHAR(4096),
    admin_notes  VARCHAR(4096),
    requested_at TIMESTAMP WITH TIME ZONE,
    approved_at  TIMESTAMP WITH TIME ZONE,
    completed_at TIMESTAMP WITH TIME ZONE,
    updated_at   TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS refund_item (
    id            BIGSERIAL PRIMARY KEY,
    refund_id     BIGINT,
    order_item_id BIGINT,
    quantity      INT,
    refund_amount DECIMAL(19, 2),
    restock_flag  BOOLEAN
);

CREATE TABLE IF NOT EXISTS refund_transaction (
    id                              BIGSERIAL PRIMARY KEY,
    refund_id                       BIGINT,
    amount                          DECIMAL(19, 2),
    payment_gateway                 VARCHAR(255),
    gateway_refund_transaction_id   VARCHAR(255),
    original_gateway_transaction_id VARCHAR(255),
    status                          VARCHAR(50),
    created_at                      TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP,
    completed_at                    TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS virtual_key (
    id                 BIGSERIAL PRIMARY KEY,
    product_variant_id BIGINT,
    key_content        VARCHAR(4096),
    sold               BOOLEAN,
    order_item_id      BIGINT,
    created_at         TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS notifications (
    id BIGSERIAL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS sellers (
    id BIGSERIAL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS seller_profiles (
    id BIGSERIAL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS seller_payment_channels (
    id BIGSERIAL PRIMARY KEY
);
